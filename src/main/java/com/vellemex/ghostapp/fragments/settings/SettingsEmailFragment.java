/*
 * Shows the email settings page. It displays the user's email address and the stored time zone,
 * and a tap on the signature row replaces this page in `settingsContainer` with the signature
 * editor. `showTimeZoneDialog` lists every Java time zone ID and writes the choice into the label.
 * `onStop` saves whatever the label shows as the time zone.
 */
package com.vellemex.ghostapp.fragments.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.ApplicationPreferences;

import java.util.TimeZone;

public class SettingsEmailFragment extends BaseSettingsFragment {

    /**
     * Tag string for identifying this fragment.
     */
    public static final String TAG = "SETTINGS_EMAIL_FRAGMENT";

    private ApplicationPreferences preferences = null;
    private TextView timeZoneTextView = null;
    /**
     * Manager used to push the signature page, either passed to the constructor or taken in
     * `onCreateView`.
     */
    private FragmentManager fragmentManager = null;


    public SettingsEmailFragment() {
        super();
        preferences = ApplicationPreferences.getInstance(getActivity());
    }

    /**
     * The manager passed here is the one that later runs the transaction opening the signature
     * page.
     */
    public SettingsEmailFragment(FragmentManager manager) {
        fragmentManager = manager;
        preferences = ApplicationPreferences.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A page the system recreated got no manager: it is the one that holds the page.
        if (fragmentManager == null) {
            fragmentManager = getFragmentManager();
        }
        View mainView = inflater.inflate(R.layout.fragment_settings_email, container, false);

        initViews(mainView);
        return mainView;
    }

    @Override
    public void onStop() {
        saveSettingsToLocalStorage();
        super.onStop();
    }

    private void initViews(final View mainView) {
        View emailSignatureView = mainView.findViewById(R.id.emailSignatureView);
        emailSignatureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseSettingsFragment fragment = new SettingsEmailSignatureFragment();
                fragment.setTitle(getString(R.string.email_signature));
                // The transaction is added to the back stack, so Back returns to this page instead
                // of leaving the settings container.
                fragmentManager.beginTransaction().replace(R.id.settingsContainer, fragment).
                        addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
            }
        });

        timeZoneTextView = (TextView) mainView.findViewById(R.id.timeZoneLabel);

        TextView myEmailLabel = (TextView) mainView.findViewById(R.id.myEmailLabel);
        // The `my_email` string is formatted with the last user email from preferences.
        myEmailLabel.setText(getContext().getString(R.string.my_email, ApplicationPreferences.getInstance(getContext()).getLastUserEmail()));
    }

    @Override
    void updateViews() {
        // The label is the only holder of the selected zone between loading and saving.
        timeZoneTextView.setText(preferences.getTimeZone());
    }

    private void showTimeZoneDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.select_timezone);

        // The adapter holds every ID from `TimeZone.getAvailableIDs()`, so the picked index maps
        // straight back through `getItem`.
        final ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(
                        getActivity(),
                        android.R.layout.select_dialog_singlechoice,
                        TimeZone.getAvailableIDs());
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A choice only changes the label, and it is stored when
                // `saveSettingsToLocalStorage` runs on stop.
                timeZoneTextView.setText(arrayAdapter.getItem(which));
            }
        });
        dialogBuilder.show();
    }

    @Override
    void saveSettingsToLocalStorage() {
        // The label text is written back exactly as shown, including a value loaded and never
        // changed.
        preferences.setTimeZone(timeZoneTextView.getText().toString());
    }
}
