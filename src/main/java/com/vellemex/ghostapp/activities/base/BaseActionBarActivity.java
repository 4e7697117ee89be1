package com.vellemex.ghostapp.activities.base;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens that show an action bar: chat, reading and writing mail.
 */
public class BaseActionBarActivity extends AppCompatActivity {

    /**
     * Colours the action bar and, where the system allows it, the status bar above it.
     */
    protected void setActionBarBackgroundColor(int actionBarColorId, int statusBarColorId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, actionBarColorId)));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, statusBarColorId));
        }
    }
}
