/*
 * Base class for the settings pages: it puts a page's own title on the activity while the page is
 * in front, and restores the old title when the page leaves. On stop it closes the keyboard and,
 * unless turned off, starts an asynchronous settings save through the settings manager. Once the
 * views are restored and a user is logged in, it calls updateViews so the widgets show stored
 * values. saveSettings sends a Settings object to the server off the main thread behind a progress
 * dialog, then reports the outcome to a callback or as a toast.
 */
package com.vellemex.ghostapp.fragments.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.AsyncTaskVoid;
import com.vellemex.ghostapp.common.UICommon;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;
import com.vellemex.ghostapp.sdk.Settings;

public abstract class BaseSettingsFragment extends Fragment {

    private static final String LOG_TAG = BaseSettingsFragment.class.getSimpleName();
    public static final int CALL_SOUND_REQUEST_CODE = 18558;
    public static final int CHAT_SOUND_REQUEST_CODE = 25924;
    public static final int EMAIL_SOUND_REQUEST_CODE = 31754;

    public static final int AVATAR_REQUEST_CODE = 53531;

    /**
     * The activity title captured in onResume and put back in onPause; it stays null until a
     * resume happens with a title set.
     */
    private CharSequence previousTitle = null;
    /**
     * Null means onResume and onPause leave the activity title alone.
     */
    private String fragmentTitle = null;
    /**
     * Defaults to true; pages that save through their own button switch it off.
     */
    private boolean isSaveSettingsOnExit = true;

    /**
     * Fires every time when appear new value or value was changed
     */
    abstract void updateViews();
    /**
     * Saves all settings to local storage
     */
    abstract void saveSettingsToLocalStorage();

    public interface OnSettingsSaveCallback {
        /**
         * Fires when settings was saved successfully
         */
        void settingsSavedSuccessfully();

        /**
         * Fires when error was occurred
         */
        void errorAppeared(String error);
    }

    /**
     * Only read in onResume, so it must be set before the page is shown to take effect.
     */
    public void setTitle(String title) {
        fragmentTitle = title;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fragmentTitle != null) {
            // The old title is captured before it is replaced, so onPause can restore exactly what
            // was there.
            previousTitle = getActivity().getTitle();
            getActivity().setTitle(fragmentTitle);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The title is restored only when onResume changed it.
        if (fragmentTitle != null) {
            getActivity().setTitle(previousTitle);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The keyboard is closed on every stop, whether or not a save follows.
        UICommon.hideKeyboard(getActivity().findViewById(R.id.title));
        // Save settings on exit, if enabled
        if (isSaveSettingsOnExit) {
            // Fire-and-forget: the page does not wait for this save or see its result.
            ApplicationController.getInstance().getSettingsManager().saveSettingAsync();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    public void setSaveSettingsOnExit(boolean value) {
        isSaveSettingsOnExit = value;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Synchronize UI with local preferences
        if (ApplicationController.getInstance().isUserLoggedIn()) {
            // This runs after super has restored the widgets' saved state, so values from storage
            // overwrite any restored input.
            updateViews();
        }
    }

    /**
     * Saves settings on the server
     */
    public void saveSettings(final OnSettingsSaveCallback callback, final Settings settings) {
        // error is written in doInBackground and read in onPostExecute, which runs after it, on
        // the main thread.
        new AsyncTaskVoid() {
            private ProgressDialog progressDialog = null;
            private String error = null; // Stores information about error, if it exists

            @Override
            protected void onPreExecute() {
                progressDialog = UICommon.createProgressDialog(getContext(), R.string.please_wait, false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Either caught exception leaves error non-null, which decides the branch
                    // taken in onPostExecute.
                    ApplicationController.getInstance().getSettingsManager().saveSettings(settings);
                } catch (GhostmailException ex) {
                    Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(), ex);
                    // A GhostmailException only yields the generic unknown-error text, while a
                    // KryptosException supplies its own localized message.
                    error = getActivity().getString(R.string.error_unknown);
                } catch (KryptosException ex) {
                    Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(getActivity()), ex);
                    error = ex.getMessage(getActivity());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                progressDialog.dismiss();
                // The success text is built up front; without a callback, an error replaces it
                // before the toast.
                String resultMessage = getContext().getString(R.string.settings_saved_successfully);
                // Show callbacks if needed
                if (callback != null) {
                    // With a callback, a failure goes only to errorAppeared and shows no toast; a
                    // success runs the callback and then shows the success toast.
                    if (error != null) {
                        callback.errorAppeared(error);
                    } else {
                        callback.settingsSavedSuccessfully();
                        Toast.makeText(getContext(), resultMessage, Toast.LENGTH_LONG).show();
                    }
                    // If callback is absent, then just show information about success/failure of the operation
                } else {
                    // For example, with a null callback and a KryptosException, the toast shows
                    // that exception's message instead of the success text.
                    if (error != null) {
                        resultMessage = error;
                    }
                    Toast.makeText(getContext(), resultMessage, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
