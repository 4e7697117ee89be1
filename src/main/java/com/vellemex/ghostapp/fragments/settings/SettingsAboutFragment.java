/*
 * Help page: a list built from HelpMenuList, where item 0 stacks a web page with the FAQ URL over
 * this page in settingsContainer, and any other item starts a support email. The fragment manager
 * used for navigation comes from the constructor, or from the page's own holder when the system
 * recreated it.
 */
package com.vellemex.ghostapp.fragments.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.adapters.SettingsListAdapter;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.controllers.UrlStorage;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;

public class SettingsAboutFragment extends BaseSettingsFragment implements AdapterView.OnItemClickListener {

    private static final String LOG_TAG = SettingsAboutFragment.class.getSimpleName();
    public static final String TAG = "SETTINGS_ABOUT_FRAGMENT";

    private FragmentManager fragmentManager = null;
    /**
     * Created along with the page; onItemClick sets its URL just before adding it.
     */
    private SettingsWebViewFragment webViewFragment = new SettingsWebViewFragment();

    public SettingsAboutFragment() {}

    /**
     * onItemClick relies on fragmentManager; a page made with the other constructor takes the
     * manager that holds it.
     */
    public SettingsAboutFragment(FragmentManager fm) {
        fragmentManager = fm;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A page the system recreated got no manager: it is the one that holds the page.
        if (fragmentManager == null) {
            fragmentManager = getFragmentManager();
        }
        View mainView = inflater.inflate(R.layout.fragment_settings_about, container, false);
        initViews(mainView);
        return mainView;
    }

    @Override
    void updateViews() {

    }

    @Override
    void saveSettingsToLocalStorage() {

    }

    private void initViews(View mainView) {

        ListView list = (ListView) mainView.findViewById(R.id.list);
        // The order of HelpMenuList decides which position maps to which action in onItemClick.
        String[] menuArray = getResources().getStringArray(R.array.HelpMenuList);

        SettingsListAdapter adapter = new SettingsListAdapter(getActivity(), menuArray);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // FAQ
        if (position == 0) {
            webViewFragment.setUrl(UrlStorage.getFAQUrl());
            // add keeps this list underneath the web page, and the back-stack entry lets Back
            // remove the web page again.
            fragmentManager.beginTransaction().add(R.id.settingsContainer, webViewFragment).addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        } else {
            // Feedback
            try {
                // Every position other than 0 lands here; a failure is only logged, and the user
                // sees nothing.
                ApplicationController.getInstance().getEmailManager().composeSupportEmail(getContext());
            } catch (GhostmailException ex) {
                Kryptos.loge(LOG_TAG, ex.getMessage(), ex);
            }
        }
    }
}
