/*
 * Lets the user change the account password from a settings page. Pressing the confirm button runs
 * `resetPassword`, which checks the three fields in a fixed order and stops at the first failure.
 * Only when every check passes does it start a background task that calls the client session's
 * `changePassword`. The task keeps an error string shared between the worker step and the UI step.
 * When it finishes it shows a dialog, and on success the dialog's OK button logs the user out.
 */
package com.vellemex.ghostapp.fragments.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.UICommon;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.sdk.ClientTypes;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;

public class SettingsChangePasswordFragment extends BaseSettingsFragment {
    /**
     * Tag passed to `Kryptos.loge` when the background password change fails.
     */
    private static final String LOG_TAG = SettingsChangePasswordFragment.class.getSimpleName();

    /**
     * The three inputs and the button stay null until `onCreateView` runs `initViews`, so
     * `resetPassword` can only run after the view exists.
     */
    private EditText oldPasswordEditText = null;
    private EditText newPasswordEditText = null;
    private EditText confirmPasswordEditText = null;
    private Button confirmButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_settings_changepassword, container, false);

        initViews(mainView);
        return mainView;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initViews(View mainView) {
        oldPasswordEditText = (EditText) mainView.findViewById(R.id.oldPasswordEditText);
        newPasswordEditText = (EditText) mainView.findViewById(R.id.newPasswordEditText);
        confirmPasswordEditText = (EditText) mainView.findViewById(R.id.confirmPasswordEditText);

        confirmButton = (Button) mainView.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    /**
     * Each branch handles one failed check: it focuses the field, sets an error on it and returns
     * without any network call. The empty checks come first, so the comparisons below only ever
     * see non-empty text.
     */
    private void resetPassword() {
        final String oldPassword = oldPasswordEditText.getText().toString();
        final String newPassword = newPasswordEditText.getText().toString();
        final String confirmPassword = confirmPasswordEditText.getText().toString();

        if (oldPassword.isEmpty()) {
            oldPasswordEditText.requestFocus();
            oldPasswordEditText.setError(getActivity().getString(R.string.error_change_password_old_password_is_empty));
        } else if (newPassword.isEmpty()) {
            newPasswordEditText.requestFocus();
            newPasswordEditText.setError(getActivity().getString(R.string.error_change_password_new_password_is_empty));
        } else if (confirmPassword.isEmpty()) {
            confirmPasswordEditText.requestFocus();
            confirmPasswordEditText.setError(getActivity().getString(R.string.error_change_password_confirm_new_password_is_empty));
        } else if (!newPassword.equals(confirmPassword)) {
            newPasswordEditText.requestFocus();
            newPasswordEditText.setError(getString(R.string.error_passwords_not_equal));
            newPasswordEditText.setText("");
            confirmPasswordEditText.setText("");
        } else if (newPassword.equals(oldPassword)) {
            newPasswordEditText.requestFocus();
            newPasswordEditText.setError(getActivity().getString(R.string.error_change_password_to_same));
            newPasswordEditText.setText("");
            confirmPasswordEditText.setText("");
        } else {
            // `onPreExecute` and `onPostExecute` run on the UI thread and `doInBackground` on a
            // worker. `error` stays null on success, and `onPostExecute` reads it to pick the
            // dialog.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                private ProgressDialog progressDialog = null;
                private String error = null;

                @Override
                protected void onPreExecute() {
                    progressDialog = UICommon.createProgressDialog(SettingsChangePasswordFragment.this.getContext(), R.string.please_wait, false);
                    progressDialog.show();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // A failed change surfaces as one of the two exceptions below, and each is
                        // turned into a user-facing message instead of escaping the worker.
                        ApplicationController.getInstance().getClient().getClientSession().changePassword(oldPassword, newPassword);
                    } catch (GhostmailException ex) {
                        // A `GhostmailException` always gets the generic unknown-error text,
                        // whatever its cause.
                        error = SettingsChangePasswordFragment.this.getActivity().getString(R.string.error_unknown);
                        Kryptos.loge(LOG_TAG, ex.getMessage(), ex);
                    } catch (KryptosException ex) {
                        // Two Kryptos error codes get dedicated texts, one for a format the
                        // password rules reject and one for a wrong old password.
                        if (ex.getErrorCode() == ClientTypes.ErrorCode.kInvalidPasswordFormat) {
                            error = SettingsChangePasswordFragment.this.getString(R.string.error_password_not_pass_requirements);
                        } else if (ex.getErrorCode() == ClientTypes.ErrorCode.kPasswordWrong) {
                            error = SettingsChangePasswordFragment.this.getString(R.string.error_the_old_password_is_incorrect);
                        } else {
                            // Any other Kryptos code falls back to the exception's own message,
                            // resolved against the activity.
                            error = ex.getMessage(SettingsChangePasswordFragment.this.getActivity());
                        }
                        Kryptos.loge(LOG_TAG, ex.getMessage(), ex);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // The progress dialog is closed before the result dialog opens, so only one
                    // dialog is on screen at a time.
                    progressDialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    if (error == null) {
                        builder.setMessage(R.string.password_changed_successfully);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The logout runs only from the success dialog's OK button.
                                ApplicationController.getInstance().logout(getActivity());
                            }
                        });
                    } else {
                        builder.setMessage(error);
                        // The null listener means OK just closes the dialog, and the fields keep
                        // their text for another try.
                        builder.setNegativeButton(R.string.ok, null);
                    }
                    builder.create().show();
                }
            };

            task.execute();
        }
    }

    /**
     * The page has no stored state to load, so this override is empty.
     */
    @Override
    void updateViews() {
    }

    /**
     * Nothing is saved locally here, because the password change happens through the client
     * session.
     */
    @Override
    void saveSettingsToLocalStorage() {
    }
}
