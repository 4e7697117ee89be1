/*
 * Edits the outgoing mail signature with a rich-text editor and its toolbar, plus a switch that
 * turns the signature on or off. `updateViews` loads the switch from preferences and the signature
 * from the settings manager into the editor. `onStop` saves the switch and, when a signature was
 * loaded, the editor's HTML after normalizing it through `Utils`.
 */
package com.vellemex.ghostapp.fragments.settings;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.common.Utils;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.sdk.MailSignature;
import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.RTToolbar;
import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.api.RTProxyImpl;
import com.onegravity.rteditor.api.format.RTFormat;
import com.onegravity.rteditor.spans.LinkSpan;

public class SettingsEmailSignatureFragment extends BaseSettingsFragment {
    private ApplicationPreferences preferences = null;

    private RTManager rtManager = null;
    private SwitchCompat enableSignatureSwitcher = null;
    private RTEditText rtEditText = null;

    /**
     * Signature object loaded in `updateViews`. It stays null if none exists, and then its text is
     * never saved.
     */
    private MailSignature signature = null;

    public SettingsEmailSignatureFragment() {
        super();

        preferences = ApplicationPreferences.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_settings_email_signature, container, false);
        initViews(mainView);
        return mainView;
    }

    @Override
    public void onStop() {
        saveSettingsToLocalStorage();
        super.onStop();
    }

    private void initViews(View mainView) {
        enableSignatureSwitcher = (SwitchCompat) mainView.findViewById(R.id.emailSignatureEnabledSwitcher);

        RTApi rtApi = new RTApi(getActivity(), new RTProxyImpl(getActivity()), new RTMediaFactoryImpl(getActivity(), true));
        // Link taps in the editor open the URL only while the fragment is attached, since
        // `getActivity()` is null otherwise.
        rtManager = new RTManager(rtApi, null) {
            @Override
            public void onClick(RTEditText editor, LinkSpan span) {
                if (getActivity() != null) {
                    Utils.openUrl(getActivity(), span.getURL());
                }
            }
        };

        ViewGroup toolbarContainer = (ViewGroup) mainView.findViewById(R.id.rte_toolbar_container);
        RTToolbar rtToolbar = (RTToolbar) mainView.findViewById(R.id.rte_toolbar_character);
        // The toolbar is registered only when the layout contains it.
        if (rtToolbar != null) {
            rtManager.registerToolbar(toolbarContainer, rtToolbar);
        }
        rtManager.setToolbarVisibility(RTManager.ToolbarVisibility.SHOW);

        rtEditText = (RTEditText) mainView.findViewById(R.id.rtEditText);
        // Passing `true` registers the editor in rich-text mode.
        rtManager.registerEditor(rtEditText, true);

    }

    @Override
    void updateViews() {
        enableSignatureSwitcher.setChecked(preferences.isSignatureEnabled());

        signature = ApplicationController.getInstance().getSettingsManager().getSignature();

        if (signature != null) {
            // The stored text is loaded with rich-text editing enabled, so formatting is preserved
            // in the editor.
            rtEditText.setRichTextEditing(true, signature.text);
        }
    }

    @Override
    void saveSettingsToLocalStorage() {
        // The enabled flag is saved even when no signature object was loaded.
        preferences.setSignatureEnabled(enableSignatureSwitcher.isChecked());

        if (signature != null) {
            // The editor content is exported as HTML and normalized before being set on the
            // signature and handed to the settings manager.
            signature.text = Utils.normalizeFormattedText(rtEditText.getText(RTFormat.HTML));
            ApplicationController.getInstance().getSettingsManager().setSignature(signature);
        }

    }
}
