/*
 * The spinner's position picks the page. The first positions give one mail list per
 * ClientTypes.Mailbox value, in enum order. The positions after them follow a fixed order of
 * contacts and settings pages, and any position past the last case gets the about page. Picking a
 * new position clears the child back stack and replaces the fragment in the container. A settings
 * page also gets the menu entry's text as its title.
 */
package com.vellemex.ghostapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.fragments.email.EmailListFragment;
import com.vellemex.ghostapp.fragments.settings.BaseSettingsFragment;
import com.vellemex.ghostapp.fragments.settings.SettingsAboutFragment;
import com.vellemex.ghostapp.fragments.settings.SettingsAccountFragment;
import com.vellemex.ghostapp.fragments.settings.SettingsAlternativeEmailFragment;
import com.vellemex.ghostapp.fragments.settings.SettingsBlocklistFragment;
import com.vellemex.ghostapp.fragments.settings.SettingsDestructFragment;
import com.vellemex.ghostapp.fragments.settings.SettingsEmailFragment;
import com.vellemex.ghostapp.fragments.settings.SettingsProfileEditFragment;
import com.vellemex.ghostapp.sdk.ClientTypes;

/**
 * The main screen: a menu of the mailboxes, the contacts and the settings pages, in the order of
 * R.array.HomeMenuList, and below it the page picked, in R.id.settingsContainer.
 */
public class HomeFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * The number of mailboxes sets where the other pages begin.
     */
    private static final ClientTypes.Mailbox[] MAILBOXES = ClientTypes.Mailbox.values();

    private Spinner menu;
    /**
     * -1 matches no position, so the first selection always builds a page.
     */
    private int shownPage = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        menu = (Spinner) root.findViewById(R.id.home_menu);
        menu.setAdapter(new ArrayAdapter<>(getContext(), R.layout.simple_list_item_1, getResources().getStringArray(R.array.HomeMenuList)));
        menu.setOnItemSelectedListener(this);
        return root;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Picking the page already shown does nothing, so that page and its state are kept.
        if (position == shownPage) {
            return;
        }
        shownPage = position;
        FragmentManager fm = getChildFragmentManager();
        // Pops every entry on the child back stack, so Back cannot return to anything from the
        // page before.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment page = createPage(position, fm);
        if (page instanceof BaseSettingsFragment) {
            ((BaseSettingsFragment) page).setTitle(menu.getItemAtPosition(position).toString());
        }
        fm.beginTransaction().replace(R.id.settingsContainer, page).commit();
    }

    private static Fragment createPage(int position, FragmentManager fm) {
        if (position < MAILBOXES.length) {
            return new EmailListFragment(MAILBOXES[position]);
        }
        // For example, with six mailboxes, position 6 gives the contacts page, 7 the account
        // settings and 13 the about page.
        switch (position - MAILBOXES.length) {
            case 0: return new ContactsFragment();
            case 1: return new SettingsAccountFragment(fm);
            case 2: return new SettingsProfileEditFragment();
            case 3: return new SettingsEmailFragment(fm);
            case 4: return new SettingsAlternativeEmailFragment(fm);
            case 5: return new SettingsBlocklistFragment(fm);
            case 6: return new SettingsDestructFragment();
            // Every position from the eighth after the mailboxes onward lands here.
            default: return new SettingsAboutFragment(fm);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
