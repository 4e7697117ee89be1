/*
 * Shows the home fragment once a session is active. It also moves the app to the background on
 * Back instead of closing this screen. onCreate stops early, with no layout set, when the
 * superclass call throws or when ApplicationController reports no active session.
 */
package com.vellemex.ghostapp.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.fragments.HomeFragment;
import com.vellemex.ghostapp.sdk.Kryptos;

public class MainActivity extends FragmentActivity {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    private Fragment homeFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception ex) {
            // If the superclass fails, the activity is left with no content rather than crashing.
            return;
        }

        // With no active session, the layout and fragment are never set up.
        if (!ApplicationController.checkIsSessionActive(this)) {
            Kryptos.logd(LOG_TAG, "MainActivity.onCreate: session is not active.");
            return;
        }

        // The portrait_only resource decides whether rotation is locked to portrait orientations.
        boolean isPortraitOnly = getResources().getBoolean(R.bool.portrait_only);
        if (isPortraitOnly)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        Kryptos.logd(LOG_TAG, "Main activity is started");

        setContentView(R.layout.activity_main);

        // savedInstanceState is not checked, so each time the activity is recreated a new
        // HomeFragment replaces whatever the container holds.
        homeFragment = new HomeFragment();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_main, homeFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Send the app to the background by showing the home screen
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }
}
