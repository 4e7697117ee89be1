/*
 * Account page: a list from SettingsAccountList and a label with the last user email stored in
 * preferences. A tap maps its position to a sub page: 0 opens password change, 1 opens a web page
 * with the privacy policy URL, and any other position does nothing. The chosen page gets the
 * tapped item's text as its title and replaces this page in settingsContainer with a back-stack
 * entry.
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
import android.widget.TextView;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.adapters.SettingsListAdapter;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.controllers.UrlStorage;

public class SettingsAccountFragment extends BaseSettingsFragment implements AdapterView.OnItemClickListener {

    /**
     * These ids are list positions, so they must match the order of SettingsAccountList.
     */
    private static final int CHANGE_PASSWORD_PAGE_ID = 0;
    private static final int LOGOUT_PAGE_ID = -1;
    private static final int PRIVACY_POLICY_PAGE_ID = 1;

    /**
     * Kept so onItemClick can reuse the tapped item's text as the sub page's title; null until
     * onCreateView runs.
     */
    private String[] menuArray = null;

    private FragmentManager fragmentManager = null;

    /**
     * Fragment constructor for src to src calls, e.g. for creation fragment by android system
     */
    public SettingsAccountFragment() {}

    /**
     * Fragment constructor, created to ensure, that fragment manager from the parent activity
     * can be used.
     * @param fm fragment manger from activity, which creates fragment
     */
    public SettingsAccountFragment(FragmentManager fm) {
        fragmentManager = fm;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A page the system recreated got no manager: it is the one that holds the page.
        if (fragmentManager == null) {
            fragmentManager = getFragmentManager();
        }
        View mainView = inflater.inflate(R.layout.fragment_settings_account, container, false);

        ListView list = (ListView) mainView.findViewById(R.id.list);
        menuArray = getResources().getStringArray(R.array.SettingsAccountList);

        SettingsListAdapter adapter = new SettingsListAdapter(getActivity(), menuArray);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        TextView myEmailLabel = (TextView) mainView.findViewById(R.id.myEmailLabel);
        // The my_email format string is filled with the stored last user email.
        myEmailLabel.setText(getContext().getString(R.string.my_email, ApplicationPreferences.getInstance(getContext()).getLastUserEmail()));

        return mainView;
    }

    @Override
    void updateViews() {

    }

    @Override
    void saveSettingsToLocalStorage() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        BaseSettingsFragment fragment;

        // For example, position 1 gives a web page with the privacy URL titled menuArray[1], while
        // position 2 returns without navigating.
        switch (position) {
            case CHANGE_PASSWORD_PAGE_ID:
            {
                fragment = new SettingsChangePasswordFragment();
                break;
            }
            case PRIVACY_POLICY_PAGE_ID:
            {
                fragment = new SettingsWebViewFragment();
                ((SettingsWebViewFragment)fragment).setUrl(UrlStorage.getPrivacyPolicyUrl());
                break;
            }
            default:
            {
                return;
            }
        }

        // Set before commit, so the new page's onResume shows this title and its onPause restores
        // the previous one.
        fragment.setTitle(menuArray[position]);
        // replace takes this page out of the container; the back-stack entry brings it back on
        // Back.
        fragmentManager.beginTransaction()
                .replace(R.id.settingsContainer, fragment)
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }
}
