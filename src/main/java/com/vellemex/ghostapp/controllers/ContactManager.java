/*
 * Keeps an in-memory map of contacts keyed by contact id (the contact's email), filled from the
 * client session's contact list and enriched with presence and text status from the chat
 * controller, plus an avatar bitmap loaded from, or first downloaded into, a file in the avatars
 * folder. A background timer refetches the list every minute, compares each entry with the stored
 * one and passes additions and changes on to registered listeners. The manager also registers
 * itself with the chat controller, so presence and contact events update the map before being
 * forwarded. Own-avatar methods write, fetch or delete one fixed-name file and mirror the change
 * on the server. Call destroy to stop the timer.
 */
package com.vellemex.ghostapp.controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.Constants;
import com.vellemex.ghostapp.common.FileUtils;
import com.vellemex.ghostapp.common.UICommon;
import com.vellemex.ghostapp.common.Utils;
import com.vellemex.ghostapp.contacts.ContactInfo;
import com.vellemex.ghostapp.contacts.interfaces.OnContactListChangedListener;
import com.vellemex.ghostapp.sdk.Client;
import com.vellemex.ghostapp.sdk.Contact;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

public class ContactManager implements OnContactListChangedListener {

    private static final String LOG_TAG = ContactManager.class.getSimpleName();
    /**
     * Refresh period in milliseconds: 60000 ms is one minute, and the first run starts with no
     * delay.
     */
    private final static long CONTACT_LIST_UPDATE_INTERVAL = 60000;
    /**
     * One fixed name inside the avatars folder, shared by updateOwnAvatar, getOwnAvatar,
     * setOwnAvatar and clearOwnAvatar.
     */
    public final String OWN_AVATAR_FILE_NAME = "own_avatar.jpg";

    private Context context = null;
    private Client client = null;
    private ChatController chatController = null;
    /**
     * Hashtable synchronizes each single call, which matters because the timer thread writes this
     * map while other callers read it.
     */
    private Map<String, ContactInfo> contacts = new Hashtable<String, ContactInfo>();
    /**
     * A copy-on-write set lets listeners be added or removed while a notification loop runs; the
     * loop iterates a snapshot, and adding the same listener twice keeps one entry.
     */
    private Set<OnContactListChangedListener> contactChangesListeners = new CopyOnWriteArraySet<OnContactListChangedListener>();

    private Timer updateContactListTimer = null;

    public ContactManager(Context context, Client client, ChatController chatController)
    {
        super();

        this.context = context;
        this.chatController = chatController;
        // Registered before the timer starts, so chat-controller events reach onContactAdded,
        // onContactRemoved and onPresenceChanged here from the start.
        this.chatController.addContactChangesListener(this);
        this.client = client;

        // The timer runs its task on one background thread, and the zero delay fills the map right
        // away without the caller invoking requestContactList.
        updateContactListTimer = new Timer("Contact Fragment Timer");
        updateContactListTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // An exception escaping a TimerTask would end the Timer's thread and cancel all
                // later runs, so everything is caught and logged to keep the refresh going.
                try {
                    updateContactList();
                } catch(Exception ex) {
                    Kryptos.logw(LOG_TAG, "Error during updating contact list in timer: " + ex.getMessage(), ex);
                }
            }
        }, 0, CONTACT_LIST_UPDATE_INTERVAL);
    }

    public void addContactChangesListener(OnContactListChangedListener listener) {
        contactChangesListeners.add(listener);
    }

    public void removeContactChangesListener(OnContactListChangedListener listener) {
        contactChangesListeners.remove(listener);
    }

    /**
     * Builds a fresh ContactInfo per server contact, then replaces the whole map with them; unlike
     * updateContactList it notifies no listeners, and it returns the new list rather than the
     * map's values.
     */
    public Collection<ContactInfo> requestContactList() throws GhostmailException, KryptosException {
        Contact[] gmContacts = this.client.getClientSession().getContacts();

        Collection<ContactInfo> chatContacts = new ArrayList<ContactInfo>(gmContacts.length);

        for(Contact gmContact : gmContacts) {
            ContactInfo chatContact = new ContactInfo();
            chatContact.setDisplayName(gmContact.displayName);
            chatContact.setContactId(gmContact.email);
            chatContact.setStatus(chatController.getPresence(chatContact.getContactId()));
            chatContact.setTextStatus(chatController.getUserStatus(chatContact.getContactId()));
            chatContact.setContactStatus(gmContact.status);

            // If loading the avatar fails, the contact is still added with no avatar and no avatar
            // uuid; a KryptosException is dropped without logging.
            try {
                chatContact.setAvatar(getContactAvatar(gmContact));
                chatContact.setAvatarUuid(gmContact.avatarUuid);
            } catch (GhostmailException e) {
                Kryptos.loge(LOG_TAG, "Error: " + e.getMessage(), e);
            } catch (IOException e) {
                Kryptos.loge(LOG_TAG, "Error: " + e.getMessage(), e);
            } catch (KryptosException e) {

            }

            chatContacts.add(chatContact);
        }

        // The map is cleared only after every entry is built, so an exception from getContacts
        // leaves the previous contents in place.
        contacts.clear();
        for(ContactInfo ci : chatContacts) {
            contacts.put(ci.getContactId(), ci);
        }

        return chatContacts;
    }

    /**
     * Merges the server list into the map without clearing it: entries the server no longer
     * returns stay until onContactRemoved drops them.
     */
    public void updateContactList() throws GhostmailException, KryptosException {
        Contact[] gmContacts = this.client.getClientSession().getContacts();

        for(Contact gmContact : gmContacts) {
            ContactInfo chatContact = new ContactInfo();
            chatContact.setDisplayName(gmContact.displayName);
            chatContact.setContactId(gmContact.email);
            chatContact.setStatus(chatController.getPresence(chatContact.getContactId()));
            chatContact.setTextStatus(chatController.getUserStatus(chatContact.getContactId()));
            chatContact.setContactStatus(gmContact.status);

            try {
                chatContact.setAvatar(getContactAvatar(gmContact));
                chatContact.setAvatarUuid(gmContact.avatarUuid);
            } catch (GhostmailException e) {
                Kryptos.loge(LOG_TAG, "Error: " + e.getMessage(), e);
            } catch (IOException e) {
                Kryptos.loge(LOG_TAG, "Error: " + e.getMessage(), e);
            } catch (KryptosException e) {
            }

            // A new id goes through onContactAdded, which stores it and fires onContactAdded; a
            // known id whose data differs by ContactInfo.equals is replaced and reported as
            // onPresenceChanged, even when only the name or avatar changed.
            ContactInfo existingData = contacts.get(chatContact.getContactId());
            if(existingData == null) {
                onContactAdded(chatContact);
            } else {
                if(!existingData.equals(chatContact)) {
                    contacts.put(chatContact.getContactId(), chatContact);

                    for(OnContactListChangedListener listener : contactChangesListeners) {
                        listener.onPresenceChanged(chatContact.getContactId(), chatContact.getStatus());
                    }
                }
            }
        }
    }

    /**
     * Deletes the local copy first, then has the session write the server's avatar into the same
     * file.
     */
    public void updateOwnAvatar() throws GhostmailException, KryptosException, IOException {
        File avatarFile = new File(FileUtils.getAvatarsFolder(this.context), OWN_AVATAR_FILE_NAME);
        FileUtils.safeDeleteFile(avatarFile);
        this.client.getClientSession().getOwnAvatar(avatarFile);
    }

    /**
     * Returns null when the contact has no avatar uuid. The uuid serves as the cache file name, so
     * a download happens only when that file is missing, and a new uuid means a new download. An
     * IOException for a rejected name propagates, while load failures are logged and yield null.
     */
    public Bitmap getContactAvatar(Contact c) throws GhostmailException, KryptosException, IOException {
        Bitmap bitmap = null;
        if(c.avatarUuid != null && !c.avatarUuid.isEmpty()) {
            File avatarFile = getAvatarFile(c.avatarUuid);

            if(!avatarFile.exists()) {
                this.client.getClientSession().getUserAvatar(c.username, c.avatarUuid, avatarFile);
            }

            try {
                bitmap = UICommon.loadAndCropBitmap(this.context, Uri.fromFile(avatarFile), Constants.MAX_AVATAR_SIDE_SIZE);
            } catch (FileNotFoundException e) {
                Kryptos.loge(LOG_TAG, "Cannot load user's avatar: " + e.getMessage(), e);
            } catch(OutOfMemoryError e) {
                Kryptos.loge(LOG_TAG, "Not enough memory to load user's avatar: " + e.getMessage(), e);
            }
        }
        return bitmap;
    }

    /**
     * Reads only the map and the disk: returns null for an unknown contact, no uuid, a file not
     * yet downloaded or a rejected name.
     */
    public File getContactAvatarFile(String contactId) {

        ContactInfo info = contacts.get(contactId);
        File avatar = null;

        if(info != null && info.getAvatarUuid() != null && !info.getAvatarUuid().isEmpty()) {
            try {
                File avatarFile = getAvatarFile(info.getAvatarUuid());
                if(avatarFile.exists()) {
                    avatar = avatarFile.getAbsoluteFile();
                }
            } catch (IOException e) {
                Kryptos.loge(LOG_TAG, "Error: " + e.getMessage(), e);
            }
        }

        return avatar;
    }

    /**
     * The uuid comes from the server and becomes a file name, so both paths are made canonical and
     * the file must sit directly in the avatars folder. Appending "." and canonicalizing yields
     * the folder itself; a uuid such as "sub/a" or "../a" resolves to a different parent and
     * throws.
     */
    private File getAvatarFile(String avatarUuid) throws IOException {
        File avatarsFolder = new File(FileUtils.getAvatarsFolder(this.context), ".").getCanonicalFile();
        File avatarFile = new File(FileUtils.getAvatarsFolder(this.context), avatarUuid);
        if(!avatarsFolder.equals(avatarFile.getCanonicalFile().getParentFile())) {
            throw new IOException("Invalid avatar file name: " + avatarUuid);
        }
        return avatarFile;
    }

    /**
     * The returned collection is backed by the map, so it changes as refreshes run.
     */
    public Collection<ContactInfo> getContactList() {
        return contacts.values();
    }

    public ContactInfo getContactInfo(String contactId) {
        return contacts.get(contactId);
    }

    /**
     * Called by the chat controller and from this class. Putting replaces any entry with the same
     * id, and listeners still get onContactAdded. Null input or a null id is ignored.
     */
    public void onContactAdded(ContactInfo contactInfo) {
        if(contactInfo != null && contactInfo.getContactId() != null) {
            contacts.put(contactInfo.getContactId(), contactInfo);

            for(OnContactListChangedListener listener : contactChangesListeners) {
                listener.onContactAdded(contactInfo);
            }
        }
    }

    /**
     * A null argument is ignored, which covers deleteContact passing an id the map does not hold.
     */
    public void onContactRemoved(ContactInfo contactInfo) {
        if(contactInfo != null && contactInfo.getContactId() != null) {
            contacts.remove(contactInfo.getContactId());

            for(OnContactListChangedListener listener : contactChangesListeners) {
                listener.onContactRemoved(contactInfo);
            }
        }
    }

    /**
     * Updates the stored entry in place when it exists, but always notifies listeners, even for
     * ids missing from the map.
     */
    public void onPresenceChanged(String contactId, ContactInfo.Status newStatus) {
        ContactInfo ci = contacts.get(contactId);
        if(ci != null) {
            ci.setStatus(newStatus);
            ci.setTextStatus(chatController.getUserStatus(contactId));
        }

        for(OnContactListChangedListener listener : this.contactChangesListeners) {
            listener.onPresenceChanged(contactId, newStatus);
        }
    }

    /**
     * requestContactList reloads the map without notifying anyone, so this explicit call informs
     * listeners. If userId is not in the email form used as the key, the lookup returns null and
     * onContactAdded ignores it.
     */
    public void addNewContact(String userId) throws GhostmailException, KryptosException {
        this.client.getClientSession().addContact(userId);
        requestContactList();
        onContactAdded(contacts.get(userId));
    }

    /**
     * Reads blocked status from a fresh server fetch but takes the entries from the map, keyed by
     * username plus the domain suffix. A blocked contact not yet in the map adds null to the
     * result.
     */
    public List<ContactInfo> getBlockedContactsList() throws GhostmailException, KryptosException {
        List<ContactInfo> blockedContacts = new ArrayList<ContactInfo>();
        Contact[] gmContacts = this.client.getClientSession().getContacts();

        for(Contact c : gmContacts) {
            if(c.status == Contact.ContactStatus.Blocked) {
                String userId = c.username + Utils.getDomainSuffix();
                ContactInfo ci = getContactInfo(userId);
                blockedContacts.add(ci);
            }
        }

        return blockedContacts;
    }

    /**
     * The session takes the bare id, while the map key is that id plus the domain suffix. The
     * local status is set directly instead of refetching.
     */
    public void blockContact(String contactId) throws GhostmailException, KryptosException {
        this.client.getClientSession().blockContact(contactId);
        ContactInfo ci = contacts.get(contactId + Utils.getDomainSuffix());
        ci.setContactStatus(Contact.ContactStatus.Blocked);
    }

    /**
     * Same key scheme as blockContact; the local status returns to Confirmed.
     */
    public void unblockContact(String contactId) throws GhostmailException, KryptosException {
        this.client.getClientSession().unblockContact(contactId);
        ContactInfo ci = contacts.get(contactId + Utils.getDomainSuffix());
        ci.setContactStatus(Contact.ContactStatus.Confirmed);
    }

    /**
     * No local change is made here; the new status reaches the map on the next refresh.
     */
    public void acceptContact(String contactId) throws GhostmailException, KryptosException {
        this.client.getClientSession().acceptContact(contactId);
    }

    /**
     * Unlike blockContact and unblockContact, the id is used unchanged as the map key.
     */
    public void deleteContact(String contactId) throws GhostmailException, KryptosException {
        this.client.getClientSession().deleteContact(contactId);
        this.onContactRemoved(contacts.get(contactId));
    }

    /**
     * Reads the file that setOwnAvatar or updateOwnAvatar wrote; null when it does not exist.
     */
    public Drawable getOwnAvatar() {
        File avatarFile = new File(FileUtils.getAvatarsFolder(this.context), OWN_AVATAR_FILE_NAME);
        Drawable avatar = null;

        if(avatarFile.exists()) {
            avatar = Drawable.createFromPath(avatarFile.getAbsolutePath());
        }

        return avatar;
    }

    /**
     * Returns at once and does the work on a new thread. Failures are only logged, so the caller
     * is never told whether the upload happened.
     */
    public void setOwnAvatar(final Bitmap avatarBitmap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File avatarFileJpg = new File(FileUtils.getAvatarsFolder(context), OWN_AVATAR_FILE_NAME);
                try {
                    FileUtils.safeDeleteFile(avatarFileJpg);
                    avatarFileJpg.createNewFile();
                    try (OutputStream fOut = new FileOutputStream(avatarFileJpg)) {
                        // JPEG at quality 100; the stream is flushed before try-with-resources
                        // closes it, and the upload starts only after the file is complete.
                        avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut.flush();
                    }

                    client.getClientSession().setOwnAvatar(avatarFileJpg);
                } catch(Exception ex) {
                    Kryptos.loge(LOG_TAG, ex.getMessage(), ex);
                }
            }
        }).start();
    }

    /**
     * Removes the local file first, then the server copy; if the server call throws, the local
     * file is already gone.
     */
    public void clearOwnAvatar() throws GhostmailException, KryptosException {
        File avatarFileJpg = new File(FileUtils.getAvatarsFolder(this.context), OWN_AVATAR_FILE_NAME);
        FileUtils.safeDeleteFile(avatarFileJpg);
        this.client.getClientSession().deleteOwnAvatar();
    }

    @SuppressLint("InflateParams")
    public static Bitmap getTextAvatar(Context context, String userId, int textAvatarSize) {
        String textAvatar = Utils.getTextAvatarText(userId);
        TextView tv = (TextView)LayoutInflater.from(context).inflate(R.layout.avatar_view, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(textAvatarSize, textAvatarSize);
        lp.gravity = Gravity.CENTER;

        tv.setLayoutParams(lp);

        tv.setText(textAvatar);

        // Lay the view out at the full avatar size before rendering it to a bitmap
        tv.layout(0, 0, textAvatarSize, textAvatarSize);
        return UICommon.getViewBitmap(tv);
    }

    /**
     * Cancelling stops future runs, while a run already in progress finishes. Clearing the field
     * makes a second call a no-op.
     */
    public void destroy() {
        if(updateContactListTimer != null) {
            updateContactListTimer.cancel();
            updateContactListTimer = null;
        }
    }
}
