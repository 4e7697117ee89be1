/*
 * Dialog that adds a contact by username. Its add button is enabled only while the text field is
 * not empty. A tap runs a background task that shows a progress dialog, appends the domain suffix
 * when the input lacks it and calls the contact manager. On success the dialog closes; on failure
 * the message is shown as an error on the text field and the dialog stays open.
 */
package com.vellemex.ghostapp.dialogfragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.UICommon;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.controllers.ContactManager;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;

public class AddContactDialogFragment extends BaseDialogFragment {
    private static final String LOG_TAG = AddContactDialogFragment.class.getSimpleName();
    public static final String TAG = "ADD_CONTACT_DIALOG_FRAGMENT";
    private EditText usernameEditText = null;
    /**
     * Null when the constructor could not get the manager.
     */
    private ContactManager contactManager = null;



    /**
     * If the manager cannot be obtained, the error is only logged and the add asks for it again.
     */
    public AddContactDialogFragment(){
        super();
        try {
            contactManager = ApplicationController.getInstance().getContactManager();
        } catch (GhostmailException e) {
            Kryptos.loge(LOG_TAG, "Failed to get connection client", e);
        }
    }



    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The content view must be set on the dialog made by BaseDialogFragment before initViews,
        // because every view is looked up through the dialog.
        getDialog().setContentView(R.layout.dialog_add_contact);
        initViews();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initViews(){
        Dialog dialog = getDialog();
        final Button addButton = (Button) dialog.findViewById(R.id.add);
        // Starts disabled, so an empty field cannot be submitted; the watcher below turns it on
        // once text exists.
        addButton.setEnabled(false);
        usernameEditText = (EditText) dialog.findViewById(R.id.username);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContactTask();
            }
        });
        View backButtonView = dialog.findViewById(R.id.backButton);
        backButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables the button, including text of only spaces.
                addButton.setEnabled(usernameEditText.getText().length() > 0);
            }
        });
    }


    /**
     * Try to add contact in new Thread
     * */


    private void addContactTask(){
        // Clears the error of an earlier attempt before a new one starts.
        usernameEditText.setError(null);
        new AsyncTask<String, Void, String>(){
            private ProgressDialog progressDialog = null;
            @Override
            protected void onPreExecute() {
                progressDialog = UICommon.createProgressDialog(AddContactDialogFragment.this.getContext(), R.string.please_wait, false);
                progressDialog.show();
            }

            @Override
            protected String doInBackground(String... params) {
                String error = null;
                String contactId = params[0];
                try {
                    // A manager the constructor could not get is asked for again.
                    if (contactManager == null) {
                        // Runs on the background thread; a GhostmailException here is caught below
                        // and shown as the generic error.
                        contactManager = ApplicationController.getInstance().getContactManager();
                    }
                    String domainSuffix = AddContactDialogFragment.this.getActivity().getString(R.string.suffix_a_ghostmail_com);
                    // The suffix is looked for anywhere in the input: "alice" is sent as "alice"
                    // plus the suffix, while input that already contains the suffix text is sent
                    // unchanged.
                    if(!contactId.contains(domainSuffix)) {
                        contactManager.addNewContact(contactId + domainSuffix);
                    }else {
                        contactManager.addNewContact(contactId);
                    }
                } catch (GhostmailException ex) {
                    Kryptos.loge(LOG_TAG, "Cannot add contact: " + ex.getMessage(), ex);
                    // Ghostmail errors show a generic message, while Kryptos errors below show
                    // their own message, localized through the activity.
                    error = AddContactDialogFragment.this.getString(R.string.error_unknown);
                }
                catch (KryptosException ex){
                    Kryptos.loge(LOG_TAG, "Cannot add contact: " + ex.getMessage(), ex);
                    error = ex.getMessage(AddContactDialogFragment.this.getActivity());
                }
                // Null means the contact was added; onPostExecute uses this to choose between
                // closing and showing the error.
                return error;
            }

            @Override
            protected void onPostExecute(String error) {
                // The progress dialog is dismissed on both outcomes before the result is applied.
                progressDialog.dismiss();
                if(error == null){
                    dismiss();
                } else {
                    usernameEditText.setError(error);
                }
            }
        }.execute(usernameEditText.getText().toString());
    }
}
