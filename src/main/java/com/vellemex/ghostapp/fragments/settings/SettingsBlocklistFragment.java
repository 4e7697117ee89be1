/*
 * Block list page: shows blocked contacts in a list and lets the user add or remove them, with
 * each change first confirmed by the contact manager. updateViews loads the list in the
 * background. The add link stacks a ContactsFragment over the page; picking a contact closes it,
 * looks up that contact and blocks it. A row's delete button unblocks that contact. Each server
 * call runs on the AsyncTask thread pool behind a progress dialog, updates the adapter only on
 * success and otherwise shows the error as a toast.
 */
package com.vellemex.ghostapp.fragments.settings;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.adapters.BlockListAdapter;
import com.vellemex.ghostapp.common.UICommon;
import com.vellemex.ghostapp.contacts.ContactInfo;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.fragments.ContactsFragment;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;

import java.util.List;

public class SettingsBlocklistFragment extends BaseSettingsFragment {

    private static final String LOG_TAG = SettingsBlocklistFragment.class.getSimpleName();
    public static final String TAG = "SETTINGS_BLOCKLIST_FRAGMENT";

    private ListView blockedListView = null;
    private BlockListAdapter adapter = null;
    private View addBlockContactView = null;
    /**
     * Created once in initViews and added again on each tap of the add link.
     */
    private ContactsFragment contactFragment = null;
    /**
     * Used to open and close the contact picker.
     */
    private FragmentManager fragmentManager = null;

    /**
     * Fragment constructor for src to src calls, e.g. for creation fragment by android system
     */
    public SettingsBlocklistFragment() {}

    /**
     * Fragment constructor, created to ensure, that fragment manager from the parent activity
     * can be used.
     * @param fm fragment manger from activity, which creates fragment
     */
    public SettingsBlocklistFragment(FragmentManager fm) {
        fragmentManager = fm;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A page the system recreated got no manager: it is the one that holds the page.
        if (fragmentManager == null) {
            fragmentManager = getFragmentManager();
        }
        View mainView = inflater.inflate(R.layout.fragment_settings_blocklist, container, false);
        initViews(mainView);
        return mainView;
    }

    /**
     * Called from the base class when the view state is restored and a user is logged in.
     */
    @Override
    void updateViews() {
        // Getting blocked contacts list and add to the list
        updateBlockedContactListTask();
    }

    @Override
    void saveSettingsToLocalStorage() {

    }

    private void initViews(View mainView) {
        blockedListView = (ListView) mainView.findViewById(R.id.blockedListView);
        // The adapter starts empty; updateBlockedContactListTask fills it.
        adapter = new BlockListAdapter(getActivity());
        blockedListView.setAdapter(adapter);
        addBlockContactView = mainView.findViewById(R.id.addBlockContactTextView);

        contactFragment = new ContactsFragment();
        contactFragment.setOnContactSelectHandler(new ContactsFragment.OnContactSelectListener() {
            @Override
            public void onContactSelected(String contactId) {
                // The picker is popped first, so it closes even if the lookup below fails; a
                // failure is only logged, and nothing gets blocked.
                fragmentManager.popBackStack();
                try {
                    // Getting info about selected contact and adding it to the blocked list
                    ContactInfo contactInfo = ApplicationController.getInstance().getContactManager().getContactInfo(contactId);
                    // The adapter is not touched here; the task adds the contact only after the
                    // server accepts it.
                    addContactToBlockListAsync(contactInfo);
                } catch (GhostmailException ex) {
                    Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(), ex);
                }
            }
        });

        addBlockContactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter's current list is read at each tap, so it includes contacts added or
                // removed since the page loaded.
                contactFragment.setHiddenContacts(adapter.getDataList());

                // add keeps this page underneath the picker, and the back-stack entry is what the
                // popBackStack in onContactSelected removes.
                fragmentManager.beginTransaction().
                        add(R.id.settingsContainer, contactFragment).
                        addToBackStack(null).
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
            }
        });

        adapter.setOnItemDeleteButtonPressedListener(new BlockListAdapter.ItemDeleteButtonPressedListener() {
            @Override
            public void onContactDelete(ContactInfo contactInfo) {
                // The row stays until unblockContactAsync reports success.
                unblockContactAsync(contactInfo);
            }
        });
    }

    /**
     * Adds new contacts to the block list
     */
    private void addContactToBlockListAsync(final ContactInfo contactInfo) {
        // The String result is the error message, and null means the block succeeded.
        new AsyncTask<Void, Void, String>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = UICommon.createProgressDialog(getContext(), R.string.please_wait, false);
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                String error = null;
                try {
                    // The server is given the contact id without its domain.
                    ApplicationController.getInstance().getContactManager().blockContact(contactInfo.getContactIdWithoutDomain());
                } catch (GhostmailException ex) {
                    // A GhostmailException maps to the generic unknown-error text, while a
                    // KryptosException supplies its own localized message.
                    error = getActivity().getString(R.string.error_unknown);
                    Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(), ex);
                } catch (KryptosException ex) {
                    error = ex.getMessage(getActivity());
                    Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(), ex);
                }
                return error;
            }

            @Override
            protected void onPostExecute(String error) {
                progressDialog.dismiss();
                // The adapter changes only after the server confirms, so the list mirrors the
                // server's state.
                if (error == null) {
                    // If there is no error, then we are adding the new item to the adapter
                    adapter.addItem(contactInfo);
                } else {
                    Toast.makeText(getContext(), error,
                            Toast.LENGTH_LONG).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Get blocked contacts list
     */
    private void updateBlockedContactListTask() {
        // The error field is set in doInBackground and read in onPostExecute, which runs after it.
        new AsyncTask<Void, Void, List<ContactInfo>>() {

            private ProgressDialog progressDialog = null;
            private String error = null;

            @Override
            protected void onPreExecute() {
                progressDialog = UICommon.createProgressDialog(getContext(), R.string.please_wait, false);
                progressDialog.show();
            }

            @Override
            protected List<ContactInfo> doInBackground(Void... params) {
                // This stays null when either exception is caught.
                List<ContactInfo> contacts = null;
                try {
                    contacts = ApplicationController.getInstance().getContactManager().getBlockedContactsList();
                } catch (GhostmailException ex) {
                    error = getActivity().getString(R.string.error_unknown);
                    Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(), ex);
                } catch (KryptosException ex) {
                    error = ex.getMessage(getActivity());
                    Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(), ex);
                }
                return contacts;
            }

            @Override
            protected void onPostExecute(List<ContactInfo> result) {
                progressDialog.dismiss();
                // An error takes precedence over any result; a null result with no error shows
                // nothing.
                if (error != null) {
                    Toast.makeText(getContext(), error,
                            Toast.LENGTH_LONG).show();
                } else if (result != null) {
                    // Add all received contacts to the adapter, in case if there is contacts list
                    adapter.addItems(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Unblocks contact and removes this contact from the list
     */
    private void unblockContactAsync(final ContactInfo contactInfo) {
        // Same pattern as addContactToBlockListAsync: the result is the error text, and null means
        // success.
        new AsyncTask<Void, Void, String>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = UICommon.createProgressDialog(getContext(), R.string.please_wait, false);
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                String error = null;
                try {
                    // As with blocking, the contact id is passed without its domain.
                    ApplicationController.getInstance().getContactManager().unblockContact(
                            contactInfo.getContactIdWithoutDomain());
                } catch (GhostmailException ex) {
                    error = getActivity().getString(R.string.error_unknown);
                    Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(), ex);
                } catch (KryptosException ex) {
                    error = ex.getMessage(getActivity());
                    Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(), ex);
                }
                return error;
            }

            @Override
            protected void onPostExecute(String error) {
                progressDialog.dismiss();
                // Delete contact from the list, if there is no error
                if (error == null) {
                    // The row is removed only after the server confirms the unblock.
                    adapter.deleteItem(contactInfo);

                } else if (getContext() != null) { // Show error toast, if the fragment still has a context
                    Toast.makeText(getContext(), error,
                            Toast.LENGTH_LONG).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
