/*
 * Shows the logged-in user's contacts in a searchable list with an alphabet track,
 * swipe-to-refresh and an invitation link. Contact manager callbacks and onResume feed
 * updateContact, which merges entries into the shared contacts list under its monitor and then
 * pushes changes to the adapter on the UI thread. filter rebuilds the adapter's contents from that
 * list. Row actions (approve, ignore, delete, chat, email) come back through the listener
 * interfaces, and network work runs in AsyncTasks. All of this needs onCreate to find a logged-in
 * user; otherwise adapter and contactManager stay null and only the bare layout is shown.
 */
package com.vellemex.ghostapp.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andraskindler.quickscroll.QuickScroll;
import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.activities.ChatActivity;
import com.vellemex.ghostapp.adapters.ContactListAdapter;
import com.vellemex.ghostapp.chat.ChatMessage;
import com.vellemex.ghostapp.chat.ChatsHistory;
import com.vellemex.ghostapp.chat.interfaces.HistoryListener;
import com.vellemex.ghostapp.common.Constants;
import com.vellemex.ghostapp.common.ContactDataComparator;
import com.vellemex.ghostapp.common.IFilterable;
import com.vellemex.ghostapp.common.UICommon;
import com.vellemex.ghostapp.common.Utils;
import com.vellemex.ghostapp.contacts.ContactInfo;
import com.vellemex.ghostapp.contacts.interfaces.ContactActionListener;
import com.vellemex.ghostapp.contacts.interfaces.OnContactContextMenuListener;
import com.vellemex.ghostapp.contacts.interfaces.OnContactListChangedListener;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.controllers.ContactManager;
import com.vellemex.ghostapp.dialogfragments.AddContactDialogFragment;
import com.vellemex.ghostapp.sdk.Contact;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;
import com.vellemex.ghostapp.sdk.Mail;
import com.vellemex.ghostapp.widgets.LinearLayoutKeyboardDetection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for contact manager changes, chat history events, adapter row actions,
 * the search filter and the swipe refresh gesture.
 */
public class ContactsFragment extends Fragment
		implements IFilterable, OnContactListChangedListener, ContactActionListener, OnContactContextMenuListener, HistoryListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String LOG_TAG = ContactsFragment.class.getSimpleName();

    public enum ParentId{
        None, Email, Chat, Calling
    }
    /**
     * Receives the id of the contact the user picked; it is handed on to the adapter.
     */
    public interface OnContactSelectListener{
        void onContactSelected(String contactId);
    }

    private ListView list = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private TextView invitationLink = null;
    private ContactListAdapter adapter = null;
    /**
     * Master copy of every shown contact, while the adapter may hold a filtered, tagged subset.
     * Code that reads or writes it from any thread synchronizes on this list.
     */
    private ArrayList<ContactListAdapter.ContactData> contacts = new ArrayList<>();
	private ContactManager contactManager = null;
    private OnContactSelectListener contactClickHandler = null;
    /**
     * Contacts that updateContact refuses to add; null means none are hidden.
     */
    private List<ContactInfo> hiddenContactList = null;
    private ChatsHistory chatsHistory;
    /**
     * Last query passed to filter, so a repeated identical text change does not rebuild the
     * adapter.
     */
    private String previousFilterString = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Without a logged-in user nothing is wired up, leaving adapter, contactManager and
        // chatsHistory null; later methods check adapter or contactManager before use.
        if(ApplicationController.getInstance().isUserLoggedIn()){
            try {
                contactManager = ApplicationController.getInstance().getContactManager();
                chatsHistory = ApplicationController.getInstance().getChatController().getChatsHistory();
                chatsHistory.addHistoryListener(this);
            } catch (GhostmailException ex) {
                Kryptos.loge(LOG_TAG,"Failed to get connection client",ex);
                // Returning here leaves adapter null, so onCreateView inflates the layout without
                // binding any list views.
                return;
            }
            contactManager.addContactChangesListener(this);
            synchronized (contacts) {
                adapter = new ContactListAdapter(getActivity(), contacts, ContactListAdapter.SortingStyle.ByTitle);
            }
            adapter.setContactActionListener(this);
            adapter.setOnContactMenuListener(this);
            // contactClickHandler is still null unless setOnContactSelectHandler ran before
            // onCreate; a later call forwards it to the adapter itself.
            adapter.setOnContactSelectHandler(contactClickHandler);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_contacts_list, container, false);
        // Views are bound only when onCreate built an adapter, which means a user was logged in.
        if(adapter!=null){
            list = (ListView)root.findViewById(R.id.list);
            list.setAdapter(adapter);
            View emptyListView = root.findViewById(R.id.empty_view_layout);
            invitationLink = (TextView)root.findViewById(R.id.invite_text_view);
            invitationLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApplicationController.getInstance().sendInvitation();
                }
            });
            // Runs before any contact event arrives, so the link starts in the right state for an
            // empty account.
            updateInvitationLinkVisibility();
            list.setEmptyView(emptyListView);
            QuickScroll fastTrack = (QuickScroll) root.findViewById(R.id.quickscroll);
            fastTrack.init(QuickScroll.TYPE_POPUP, list, adapter, QuickScroll.STYLE_NONE);
            // The quick-scroll width set here is read back below as the width of the alphabet
            // track.
            fastTrack.setFixedSize(2);
            int popupColor = ContextCompat.getColor(getContext(), R.color.gm_blue_light);
            fastTrack.setPopupColor(popupColor, popupColor, 0, Color.WHITE, 1.0f);
            ViewGroup alphabetTrack = createAlphabetTrack(fastTrack.getLayoutParams().width);
            root.addView(alphabetTrack);
            adapter.setAlphabetViewsContainer(alphabetTrack);
            // Applies the current configuration once, because onConfigurationChanged only reports
            // later changes.
            adapter.onConfigurationChanged(getContext().getResources().getConfiguration());
            swipeRefreshLayout = (SwipeRefreshLayout)root.findViewById(R.id.swiperefresh);
            // Pulling down calls onRefresh, which must end the spinner itself.
            swipeRefreshLayout.setOnRefreshListener(this);
        }
		return root;
	}

    /**
     * Builds a vertical column with one TextView per character of CONTACTS_ALPHABET, pinned to the
     * right edge and as wide as the quick-scroll panel. Each letter has weight 1, so they share
     * the height equally, for example 26 letters each get a 26th. While the soft keyboard is open
     * the column slides right by its own width and is hidden.
     */
    private ViewGroup createAlphabetTrack(final int panelWidth){
        final LinearLayoutKeyboardDetection layout = new LinearLayoutKeyboardDetection(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(panelWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.color.gm_background);
        layout.setActivity(getActivity());
        layout.setOnSoftKeyboardShownListener(new LinearLayoutKeyboardDetection.SoftKeyboardShownListener(){
            @Override
            public void onSoftKeyboardShowStatusChanged(boolean isKeyboardShown){
                if(isKeyboardShown){
                    layout.setVisibility(View.INVISIBLE);
                    // Moving it by panelWidth pushes the panel fully past the right edge.
                    layout.animate().translationX(panelWidth);
                }
                else{
                    layout.setVisibility(View.VISIBLE);
                    layout.animate().translationX(0);
                }
            }
        });
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.weight = 1;
        final String alphabet = Constants.CONTACTS_ALPHABET;
        for(int i=0;i<alphabet.length();++i){
            TextView textView = new TextView(getActivity());
            textView.setLayoutParams(textParams);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setText(Character.toString(alphabet.charAt(i)));
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            layout.addView(textView);
        }
        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.contact_search));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                return false;
            }
            @Override
            public boolean onQueryTextChange(String text) {
                // SearchView can report the same text again, and every filter call clears and
                // refills the adapter, so unchanged text is ignored.
                if(!previousFilterString.equals(text)){
                    filter(text);
                    previousFilterString = text;
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean finished = true;
        switch (item.getItemId()) {
            case R.id.add_contact:
                showAddContactDialog();
                break;
            default:
                finished = super.onOptionsItemSelected(item);
                break;
        }
        return finished;
    }

    private void showAddContactDialog() {
        // The child fragment manager ties the dialog to this fragment rather than to the activity.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        AddContactDialogFragment newFragment = new AddContactDialogFragment();
        newFragment.show(fragmentTransaction,"dialog");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume; entries already in the list are updated in place rather than
        // duplicated.
        loadContactList();
    }

    @Override
	public void onDestroy() {
		if(contactManager!=null) {
			contactManager.removeContactChangesListener(this);
		}
        // Clearing under the lock keeps a background updateContact from changing the list halfway
        // through.
        synchronized (this.contacts) {
            if(adapter!=null) {
                adapter.clear();
            }
            contacts.clear();
        }
        if(chatsHistory!=null) {
            chatsHistory.removeHistoryListener(this);
        }
        super.onDestroy();
	}

    /**
     * Contacts in the hidden list, matched by equals, are skipped by updateContact. A contact
     * hidden after it was loaded is not removed here.
     */
    private void loadContactList(){
        if(contactManager!=null){
            // This local contacts is the manager's collection, not the field of the same name.
            Collection<ContactInfo> contacts = contactManager.getContactList();
            for(ContactInfo info : contacts){
                updateContact(info);
            }
        }
    }

	/**
	 * Merges one contact into the master list and the adapter. A lookup object is built from the
	 * id, and indexOf finds any matching entry. If one is found at index 3, its name, status,
	 * avatar and confirmation flag are overwritten in place and the adapter is only redrawn. If
	 * index is -1, the new entry is appended to the list and then added to the adapter.
	 */
	private void updateContact(final ContactInfo contactInfo) {
        // A hidden contact stays out of the list whichever way it is reported.
        if (hiddenContactList != null && hiddenContactList.contains(contactInfo)) {
            return;
        }
        // This object is both the lookup key and, when nothing matches, the new entry itself.
        ContactListAdapter.ContactData contact = new ContactListAdapter.ContactData(contactInfo.getContactId());
        final int index;
        synchronized (contacts) {
            index = contacts.indexOf(contact);
            if (index >= 0) {
                contact = contacts.get(index);
            }
            contact.name = contactInfo.getContactIdWithoutDomain();
            contact.statusText = contactInfo.getTextStatus();
            contact.status = contactInfo.getStatus();
            contact.avatarIcon = contactInfo.getAvatar();
            // Set only when the request came from the other side (RequestedFrom), which is the
            // case that needs approve or ignore.
            contact.confirmationIsRequired =
                    contactInfo.getContactStatus() == Contact.ContactStatus.RequestedFrom;
            if (index < 0) {
                contacts.add(contact);
            }
        }
        final ContactListAdapter.ContactData contactAdded = contact;
        // The adapter is touched only on the UI thread, since contact callbacks may arrive on
        // other threads. New entries are added, and existing ones only need a redraw. A detached
        // fragment has no list to show them in.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // index was taken under the lock before posting, so the runnable knows whether
                // this was an insert.
                if (index < 0) {
                    adapter.add(contactAdded);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * An empty query restores every contact, with the adapter sorting by title. Otherwise the
     * master list is sorted with ContactDataComparator and scanned twice: first for names starting
     * with the query, then for names containing it elsewhere. For example, "an" over Anna, Bob,
     * Dan gives Anna from the first pass and Dan from the second; Bob is dropped.
     * SortingStyle.None keeps that order in the adapter.
     */
    @Override
    public void filter(String filter) {
        // With no user logged in there is no list to filter.
        if (adapter == null) {
            return;
        }
        adapter.clear();
        if(filter.isEmpty()){
            synchronized (contacts) {
                adapter.setSortingStyle(ContactListAdapter.SortingStyle.ByTitle);
                adapter.addAll(contacts);
            }
            adapter.notifyDataSetChanged();
        }
        else{
            adapter.setSortingStyle(ContactListAdapter.SortingStyle.None);
            // The query and names are both lowercased with the default locale, so matching ignores
            // case.
            String s = filter.toLowerCase(Locale.getDefault());
            synchronized (contacts) {
                // Sorts the master list in place, so it stays in this order after the filter is
                // cleared.
                Collections.sort(contacts, new ContactDataComparator());
                ArrayList<ContactListAdapter.ContactData> filteredContacts = new ArrayList<>(contacts.size());
                for (ContactListAdapter.ContactData contact : contacts) {
                    if (contact.name.toLowerCase(Locale.getDefault()).startsWith(s)) {
                        // Each match is cloned so the bold tag around the matched part never
                        // reaches the master entry.
                        ContactListAdapter.ContactData filteredContact = contact.clone();
                        filteredContact.name = Utils.wrapSubstringWithBTag(contact.name, s, 0);
                        filteredContacts.add(filteredContact);
                    }
                }
                for (ContactListAdapter.ContactData contact : contacts) {
                    int pos = contact.name.toLowerCase(Locale.getDefault()).indexOf(s);
                    // Skips contacts already taken by the prefix pass, so one name is never listed
                    // twice.
                    if (!filteredContacts.contains(contact) && pos >= 0) {
                        ContactListAdapter.ContactData filteredContact = contact.clone();
                        filteredContact.name = Utils.wrapSubstringWithBTag(contact.name, s, pos);
                        filteredContacts.add(filteredContact);
                    }
                }
                adapter.addAll(filteredContacts);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the email composer with the contact's full id as the only recipient; a composer
     * failure is logged but not shown to the user.
     */
    private void openEmail(ContactListAdapter.ContactData contact){
        ContactInfo contactInfo = contactManager.getContactInfo(contact.id);
        final Mail newMail = new Mail();
        newMail.to.add(contactInfo.getContactId());
        try{
            ApplicationController.getInstance().getEmailManager().composeEmail(getContext(),newMail);
        }
        catch (GhostmailException ex){
            Kryptos.logd(LOG_TAG,"Error: "+ex.getMessage(),ex);
        }
    }

    /**
     * Starts ChatActivity with the contact's full id and its title without the domain. The avatar
     * file path is passed only when the list entry has an avatar icon.
     */
    private void openChat(ContactListAdapter.ContactData contact){
		Intent intent = new Intent(getActivity(), ChatActivity.class);
        ContactInfo contactInfo = contactManager.getContactInfo(contact.id);
        intent.putExtra(ChatActivity.EXTRA_CONTACT_ID, contactInfo.getContactId());
        intent.putExtra(ChatActivity.EXTRA_CONTACT_TITLE, Utils.removeContactDomain(contactInfo.getContactId()));
        if(contact.avatarIcon!=null){
            intent.putExtra(ChatActivity.EXTRA_CONTACT_AVATAR_PATH,
                    contactManager.getContactAvatarFile(contactInfo.getContactId()).getAbsolutePath());
        }
		startActivity(intent);
	}

	@Override
	public void onContactAdded(final ContactInfo contactInfo) {
        updateContact(contactInfo);
        updateInvitationLinkVisibility();
	}

	@Override
	public void onContactRemoved(final ContactInfo contactInfo) {
        // Removes the first entry with a matching id. The break right after remove keeps the
        // for-each loop from going on over a list that was just changed, which would throw
        // ConcurrentModificationException.
        synchronized (contacts) {
            for(ContactListAdapter.ContactData contact : contacts){
                if(contact.id.equals(contactInfo.getContactId())){
                    contacts.remove(contact);
                    break;
                }
            }
        }
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter drops the contact by id, which also covers the tagged clones that
                // filter put there.
                adapter.remove(contactInfo.getContactId());
                adapter.notifyDataSetChanged();
            }
        });
        updateInvitationLinkVisibility();
	}

	@Override
	public void onPresenceChanged(final String contactId, ContactInfo.Status status) {
		ContactInfo contactInfo = contactManager.getContactInfo(contactId);
		if(contactInfo!=null) {
			updateContact(contactInfo);
		}
	}

	@Override
	public void approveContact(String contactID) {
        boolean isConfirmed = true;
        // Approving accepts the pending request on the server side.
        processConfirmContactRequest(isConfirmed, contactID);

	}
	@Override
	public void ignoreContact(String contactID) {
        boolean isConfirmed = false;
        // Ignoring a request is done by deleting the contact.
        processConfirmContactRequest(isConfirmed, contactID);
	}
	@Override
	public void deleteContact(String contactID) {
        deleteContactAsync(contactID);
    }

    /**
     * Shows a blocking progress dialog, then on a background thread accepts or deletes the
     * contact, requests a new contact list, and rebuilds the master list and the adapter. Any
     * failure becomes a toast after the dialog closes.
     */
    private void processConfirmContactRequest(final boolean confirmed, final String contactID){
        new AsyncTask<Void, Void, Void>(){
            private ProgressDialog progressDialog = null;
            private String error = null;

            @Override
            protected void onPreExecute() {
                progressDialog = UICommon.createProgressDialog(getContext(), R.string.please_wait, false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if(confirmed){
                        contactManager.acceptContact(contactID);
                    }
                    else{
                        contactManager.deleteContact(contactID);
                    }
                    contactManager.requestContactList();
                    // Clear the list and the adapter together on the UI thread and wait until it
                    // is done: a contact update from another thread in between would otherwise
                    // stay in the list but be cleared from the adapter.
                    final Object lock = new Object();
                    // The background thread holds lock while it posts the runnable. The runnable
                    // cannot enter its synchronized block until wait() releases lock, so its
                    // notifyAll cannot come before the wait starts.
                    synchronized (lock){
                        if(getActivity()==null){
                            // A detached fragment has no UI thread to clear on, so the reload is
                            // skipped.
                            return null;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (contacts) {
                                    contacts.clear();
                                    adapter.clear();
                                }
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                        });
                        try {
                            // An interrupt ends the wait early; the reload then goes ahead without
                            // the clear having been confirmed.
                            lock.wait();
                        } catch (InterruptedException e) { }
                    }
                    // Refills from the manager's current list on this background thread;
                    // updateContact posts each new entry to the adapter.
                    loadContactList();
                } catch (GhostmailException ex) {
                    // A detached fragment shows no error.
                    if (getActivity() != null) {
                        error = getActivity().getString(R.string.error_unknown);
                    }
                    Kryptos.loge(LOG_TAG, ex.getMessage(), ex);
                } catch (KryptosException ex) {
                    // KryptosException builds its message from the activity's resources.
                    error = ex.getMessage(getActivity());
                    Kryptos.loge(LOG_TAG, ex.getMessage(), ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The dialog is dismissed whether the request succeeded or failed.
                progressDialog.dismiss();
                if(error!=null && getActivity()!=null){
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (adapter != null) {
            adapter.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Stores the handler so that onCreate can pass it to an adapter built later, and forwards it
     * at once if the adapter already exists.
     */
    public void setOnContactSelectHandler(OnContactSelectListener contactClickHandler) {
        this.contactClickHandler = contactClickHandler;
        if(adapter!=null){
            adapter.setOnContactSelectHandler(contactClickHandler);
        }
    }

    /**
     * Deletes one contact on a background thread behind a progress dialog. Unlike
     * processConfirmContactRequest, it does not clear or reload the list itself; any error is
     * shown as a toast once the task ends.
     */
    private void deleteContactAsync(final String contactID){
        new AsyncTask<Void, Void, Void>(){
            private ProgressDialog progressDialog = null;
            private String error = null;
            @Override
            protected void onPreExecute() {
                progressDialog = UICommon.createProgressDialog(getContext(), R.string.please_wait, false);
                progressDialog.show();
            }
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    contactManager.deleteContact(contactID);
                } catch (GhostmailException ex) {
                    // A detached fragment shows no error.
                    if (getActivity() != null) {
                        error = getActivity().getString(R.string.error_unknown);
                    }
                    Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(), ex);
                } catch (KryptosException ex) {
                    error = ex.getMessage(getActivity());
                    Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(), ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progressDialog.dismiss();
                if(error!=null && getActivity()!=null){
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    @Override
    public void onChatLaunchRequired(ContactListAdapter.ContactData contact) {
        openChat(contact);
    }

    @Override
    public void onEmailLaunchRequired(ContactListAdapter.ContactData contact) {
        openEmail(contact);
    }

    /**
     * The list is kept by reference and applies to later updateContact calls.
     */
    public void setHiddenContacts(List<ContactInfo> hiddenContactList) {
        this.hiddenContactList = hiddenContactList;
    }

    /**
     * The link is visible only when the manager has no contacts and the chat history holds no
     * messages; a null manager or history hides it. The view is changed on the UI thread because
     * contact and history callbacks may come from other threads.
     */
    private void updateInvitationLinkVisibility(){
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (contactManager != null && contactManager.getContactList().isEmpty() &&
                            chatsHistory!=null && chatsHistory.getMessagesCount()==0) {
                        invitationLink.setVisibility(View.VISIBLE);
                    } else {
                        invitationLink.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onHistoryChanged(ChatsHistory history, ChatMessage chatMessage) {
        // A new chat message can change the message count, so the link is checked again.
        updateInvitationLinkVisibility();
    }

    @Override
    public void onMessageChanged(ChatsHistory history, ChatMessage chatMessage) {
        //do nothing
    }

    @Override
    public void onMessageRemoved(ChatsHistory history, ChatMessage chatMessage) {
        // Removing messages can bring the count to zero, which may show the link again.
        updateInvitationLinkVisibility();
    }

    @Override
    public void onAllMessagesRemoved(ChatsHistory history, String contactId) {
        updateInvitationLinkVisibility();
    }

    @Override
    public void onAllMessagesMarkedAsRead(ChatsHistory history, String contactId) {
        //do nothing
    }


    @Override
    public void onRefresh() {
       new AsyncTask<Void, Void, String>(){
           @Override
           protected String doInBackground(Void... params) {
               String error = null;
               try {
                    contactManager.updateContactList();
               } catch (GhostmailException ex) {
                   // A detached fragment shows no error.
                   if (getActivity() != null) {
                       error = getActivity().getString(R.string.error_unknown);
                   }
                   Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(), ex);
               } catch (KryptosException ex) {
                   // getActivity may be null here if the fragment was detached during the request.
                   error = ex.getMessage(getActivity());
                   Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(), ex);
               }
               return error;
           }
           @Override
           protected void onPostExecute(String error) {
               // The spinner is stopped on every outcome; otherwise it would keep spinning after a
               // failure.
               swipeRefreshLayout.setRefreshing(false);
               if (error != null && getContext()!=null) {
                   Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
               }
           }
       }.execute();
    }

    @Override
    public void onRecentMessagesChanged(ChatsHistory history) {
        // do nothing
    }
}
