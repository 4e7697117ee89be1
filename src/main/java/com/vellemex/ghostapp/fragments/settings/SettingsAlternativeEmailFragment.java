package com.vellemex.ghostapp.fragments.settings;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.common.Utils;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.sdk.Settings;

/**
 * Changes the alternative email and the newsletter flag. Saving happens only through the apply
 * button, after the input passes its checks.
 */
public class SettingsAlternativeEmailFragment extends BaseSettingsFragment {

    private FragmentManager fragmentManager = null;
    private EditText currentAltEmail = null;
    private EditText newAltEmail     = null;
    private EditText confirmAltEmail = null;
    private SwitchCompat receiveNewsletterSwitcher = null;

    /**
     * Fragment constructor for src to src calls, e.g. for creation fragment by android system
     */
    public SettingsAlternativeEmailFragment() {
        setSaveSettingsOnExit(false);
    }

    /**
     * Fragment constructor, created to ensure, that fragment manager from the parent activity
     * can be used.
     * @param fm fragment manger from activity, which creates fragment
     */
    public SettingsAlternativeEmailFragment(FragmentManager fm) {
        fragmentManager = fm;
        // Automatic saving on stop is off, so leaving the screen never sends unvalidated input.
        // processSettingsSaving does the server save instead.
        setSaveSettingsOnExit(false); // We use button for saving settings, due to needed checks
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A page the system recreated got no manager: it is the one that holds the page.
        if (fragmentManager == null) {
            fragmentManager = getFragmentManager();
        }
        View mainView = inflater.inflate(R.layout.fragment_settings_alternative_email, container, false);
        initViews(mainView);
        return mainView;
    }

    @Override
    void updateViews() {
        ApplicationPreferences preferences = ApplicationPreferences.getInstance(getContext());
        // Only the current address is filled in. The new and confirm fields keep whatever the user
        // typed.
        currentAltEmail.setText(preferences.getAlternativeEmail());
        receiveNewsletterSwitcher.setChecked(preferences.isReceiveNewslettersEnabled());
    }

    @Override
    void saveSettingsToLocalStorage() {
        ApplicationPreferences preferences = ApplicationPreferences.getInstance(getContext());
        String newAltMail = newAltEmail.getText().toString();
        // An empty new address keeps the stored one, and only the newsletter flag changes. Setting
        // an address also enables alerts, matching notifyOnReceive sent to the server.
        if (!newAltMail.isEmpty()) {
            preferences.setAlternativeEmail(newAltMail);
            preferences.setAlternativeEmailAlertEnabled(true);
        }
        preferences.setReceiveNewslettersEnabled(receiveNewsletterSwitcher.isChecked());
    }

    private void initViews(View mainView) {

        FloatingActionButton fab = (FloatingActionButton) mainView.findViewById(R.id.applyFAB);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processSettingsSaving();
            }
        });

        currentAltEmail = (EditText) mainView.findViewById(R.id.currentEmailEditText);
        newAltEmail = (EditText) mainView.findViewById(R.id.newEmailEditText);
        confirmAltEmail = (EditText) mainView.findViewById(R.id.confirmEmailEditText);
        receiveNewsletterSwitcher = (SwitchCompat) mainView.findViewById(R.id.receiveNewslettersSwitcher);
    }

    private void processSettingsSaving() {
        // Retrieve user's current input
        String newAltMail = newAltEmail.getText().toString();
        String confirmAltMail = confirmAltEmail.getText().toString();
        // Reset errors
        newAltEmail.setError(null);
        confirmAltEmail.setError(null);

        // Check whether confirmation email equals to the new email
        if (!newAltMail.equals(confirmAltMail)) {
            confirmAltEmail.requestFocus();
            confirmAltEmail.setError(getContext().getText(R.string.error_email_confirmation_does_not_match));
        // Check whether new email is valid
        } else if (!newAltMail.isEmpty() && !Utils.isEmailValid(newAltMail)) {
            newAltEmail.requestFocus();
            newAltEmail.setError(getContext().getText(R.string.error_email_should_be_valid));
        // In other case - processing settings saving
        } else {
            // Retrieve current settings for the modification
            Settings settings = ApplicationController.getInstance().getSettingsManager().createSettingsFromTheApplicationPreferences();
            // Assign new settings, if they are created
            if (!newAltMail.isEmpty()) {
                settings.alternativeEmail = newAltMail;
                settings.notifyOnReceive = true;
            }

            settings.newsletterEnabled = receiveNewsletterSwitcher.isChecked();

            // Save settings
            saveSettings(new OnSettingsSaveCallback() {
                @Override
                public void settingsSavedSuccessfully() {
                    // Save settings in the application
                    saveSettingsToLocalStorage();
                    fragmentManager.popBackStack(); // Close fragment
                }

                @Override
                public void errorAppeared(String error) {
                    // Server errors appear on the new-address field even when only the newsletter
                    // flag changed.
                    newAltEmail.setError(error);
                }
            }, settings); // Saves settings in the background
        }
    }
}
