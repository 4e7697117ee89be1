/*
 * Wraps an integer handle to a native client session and exposes mail, chat, contact, attachment,
 * avatar, settings and device operations, each forwarding to a private native method with that
 * handle as its first argument. A read-write lock guards the handle. Operations hold the shared
 * read lock, so they can run at the same time as each other. The constructor and free() take the
 * exclusive write lock, so free() waits for in-flight calls to return and no call can see the
 * handle change mid-operation. After free() the handle is 0, and the check helpers make later
 * calls throw GhostmailException before reaching native code.
 */
package com.vellemex.ghostapp.sdk;

import com.vellemex.ghostapp.sdk.callbacks.AttachmentDownloadCallback;
import com.vellemex.ghostapp.sdk.callbacks.ProgressCallbackBase;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ClientSession {
    // PRIVATE MEMBERS

    private int nativeInstance = 0;

    /**
     * The read lock is shared by every public operation and the write lock is taken only by the
     * constructor and free(), so freeing excludes all operations but operations do not exclude
     * each other.
     */
    private final ReentrantReadWriteLock nativeInstanceLock = new ReentrantReadWriteLock();

    // PUBLIC METHODS

    protected ClientSession(final int nativeInstance) {
        this.nativeInstanceLock.writeLock().lock();

        try {
            this.nativeInstance = nativeInstance;
        } finally {
            this.nativeInstanceLock.writeLock().unlock();
        }
    }

    /**
     * Because it needs the write lock, this blocks until every operation holding the read lock has
     * returned, then releases the native session and sets the handle to 0 so later calls fail in
     * throwIfFreed. Nothing here checks whether the handle is already 0.
     */
    public void free() {
        this.nativeInstanceLock.writeLock().lock();

        try {
            free(this.nativeInstance);
            this.nativeInstance = 0;
        } finally {
            this.nativeInstanceLock.writeLock().unlock();
        }
    }

    // PRIVATE METHODS

    private void throwIfFreed() throws GhostmailException {
        if (this.nativeInstance == 0) {
            throw new GhostmailException("Client session has been already freed");
        }
    }

    /**
     * Runs Common.throwIfUIThread before the freed test. Most operations use this. The two mail
     * signature methods use only throwIfFreed, and getSubscriptionInfo uses neither.
     */
    private void checkValidity() throws GhostmailException {
        Common.throwIfUIThread();
        this.throwIfFreed();
    }

    // PUBLIC METHODS

    public void changePassword(final String oldPassword, final String newPassword) throws GhostmailException, KryptosException {
        // Every operation follows the same shape: take the read lock, check, call native, and
        // release in finally, so the lock is freed even when a check or the native call throws.
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            changePassword(this.nativeInstance, oldPassword, newPassword);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void logout() throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            logout(this.nativeInstance);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    /**
     * Packs the message fields and the recipient list into one native call and returns the String
     * that native code produces.
     */
    public String encryptChatMessage(final ChatMessage message, final Vector<String> recipientsJids) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            // toArray fills the pre-sized array in place, giving one String per recipient in
            // Vector order. A null recipientsJids throws here, after the lock is taken, and
            // finally still releases it.
            String[] array = recipientsJids.toArray(new String[recipientsJids.size()]);

            // The body is turned into bytes with getBytes(), which uses the platform default
            // charset. The other message fields are passed as they are.
            return encryptChatMessage(
                    this.nativeInstance,
                    message.body.getBytes(),
                    message.autoDestructSeconds,
                    message.timestamp,
                    message.attachment,
                    message.thumbnail,
                    array);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public ChatMessage decryptChatMessage(final String encryptedMessage, final String fromRecipient) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            // Remove the domain (if any), keeping just the username.

            String username;
            // Only an '@' after at least one character splits the name. For "user@host", atIndex
            // is 4, so username becomes "user". "@host" gives atIndex 0 and stays whole, and
            // "user" gives -1 and also stays whole.
            int atIndex = fromRecipient.indexOf('@');

            if (atIndex > 0) {
                username = fromRecipient.substring(0, atIndex);
            } else {
                username = fromRecipient;
            }

            // Decrypt the message.

            final ChatMessage message = decryptChatMessage(this.nativeInstance, encryptedMessage, username);
            // The attachment and thumbnail are optional on a decrypted message, so each is
            // null-checked. Each present one then gets updateAttachmentType, as every
            // AttachmentMetaInfo returned or filled by native code in this class does.
            if (message.attachment != null) {
                message.attachment.updateAttachmentType();
            }
            if (message.thumbnail != null) {
                message.thumbnail.updateAttachmentType();
            }

            return message;
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public Contact[] getContacts() throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            return getContacts(this.nativeInstance);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void addContact(final String contactName) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            addContact(this.nativeInstance, contactName);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void deleteContact(final String contactName) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            deleteContact(this.nativeInstance, contactName);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void acceptContact(final String contactName) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            acceptContact(this.nativeInstance, contactName);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void blockContact(final String contactName) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            blockContact(this.nativeInstance, contactName);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void unblockContact(final String contactName) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            unblockContact(this.nativeInstance, contactName);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public Settings getSettings() throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            return getSettings(this.nativeInstance);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    /**
     * Sends the settings together with the password hash. The hash must not be null.
     */
    public void setSettings(final Settings settings, final byte[] passwordHash) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            // The null test runs after checkValidity, so a freed session reports being freed
            // rather than a missing hash.
            if (passwordHash == null) {
                throw new GhostmailException("Password hash cannot be null. Settings will not be set.");
            }

            setSettings(this.nativeInstance, settings, passwordHash);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public MailsInfo checkMails() throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            return checkMails(this.nativeInstance);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void sendMail(final Mail mail) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            sendMail(this.nativeInstance, mail);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    /**
     * Declares only GhostmailException, because its native counterpart declares no checked
     * exceptions.
     */
    public ChatClientInfo getChatInfo() throws GhostmailException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            return getChatInfo(this.nativeInstance);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public String sendMailDraft(final Mail mail) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            return sendMailDraft(this.nativeInstance, mail);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    /**
     * The mailbox enum is sent as its integer code from getValue(), for example kDrafts becomes 2.
     */
    public Vector<Mail> getAllMails(final ClientTypes.Mailbox mailbox) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            return getAllMails(this.nativeInstance, mailbox.getValue());
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    /**
     * Same as getAllMails plus a page number, which is passed on unchecked, so any range rules are
     * left to native code.
     */
    public Vector<Mail> getMails(final ClientTypes.Mailbox mailbox, int pageNumber) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            return getMails(this.nativeInstance, mailbox.getValue(), pageNumber);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public Mail getMail(final String messageUuid) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            return getMail(this.nativeInstance, messageUuid);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void deleteMail(final String mailMessageId) throws KryptosException, GhostmailException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            deleteMail(this.nativeInstance, mailMessageId);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public AttachmentMetaInfo uploadAttachment(final String filename) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            // The returned metadata is refreshed with updateAttachmentType before it is handed to
            // the caller. A null result from native code would throw here.
            final AttachmentMetaInfo attachment = uploadAttachment(this.nativeInstance, filename);
            attachment.updateAttachmentType();

            return attachment;
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    /**
     * Passes the target file's absolute path and its current length. File.length() reports 0 for a
     * file that does not exist.
     */
    public void downloadAttachment(final String mailUuid, final String attachmentUuid, final File file) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            downloadAttachment(this.nativeInstance, mailUuid, attachmentUuid, file.getAbsolutePath(), file.length());
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    /**
     * Overload that hands the callback object straight to native code instead of a file path and
     * size.
     */
    public void downloadAttachment(final String mailUuid, final String attachmentUuid, AttachmentDownloadCallback attachDownloadCallback) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            downloadAttachment(this.nativeInstance, mailUuid, attachmentUuid, attachDownloadCallback);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void decryptAttachment(final String attachmentUuid, final String encryptedFileName, final String decryptedFileName) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            decryptAttachment(this.nativeInstance, attachmentUuid, encryptedFileName, decryptedFileName);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void downloadChatAttachment(final String attachmentUuid, final File outputAttachmentFile) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            // Like the mail attachment download, this passes the output file's absolute path and
            // current length, which is 0 if the file is absent.
            downloadChatAttachment(this.nativeInstance, attachmentUuid, outputAttachmentFile.getAbsolutePath(), outputAttachmentFile.length());
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void decryptChatAttachment(final AttachmentMetaInfo attachment, final File encryptedFile, final File decryptedFile) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            // The caller's attachment object goes to native code first. updateAttachmentType is
            // called on that same object only after native code returns without throwing.
            decryptChatAttachment(this.nativeInstance, attachment, encryptedFile.getAbsolutePath(), decryptedFile.getAbsolutePath());
            attachment.updateAttachmentType();
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public AttachmentMetaInfo uploadChatAttachment(final File fileToAttach, final String toUsername) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            // Remove the domain (if any), keeping just the username.

            String username;
            // Same domain stripping as in decryptChatMessage: "user@host" becomes "user", while a
            // leading '@' or no '@' leaves the name whole.
            int atIndex = toUsername.indexOf('@');

            if (atIndex > 0) {
                username = toUsername.substring(0, atIndex);
            } else {
                username = toUsername;
            }

            // Upload the attachment.

            final AttachmentMetaInfo attachment = uploadChatAttachment(this.nativeInstance, fileToAttach.getAbsolutePath(), username);
            attachment.updateAttachmentType();

            return attachment;
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void removeChatAttachments(final AttachmentMetaInfo[] attachmentsUuids) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            removeChatAttachments(this.nativeInstance, attachmentsUuids);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void markMailAsRead(final String mailMessageId, final boolean read) throws KryptosException, GhostmailException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            markMailAsRead(this.nativeInstance, mailMessageId, read);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void tagMailAsStarred(final String mailUuid, final boolean starred) throws KryptosException, GhostmailException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            tagMailAsStarred(this.nativeInstance, mailUuid, starred);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void markMailAsSpam(final String mailMessageId, final boolean isSpam) throws KryptosException, GhostmailException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            markMailAsSpam(this.nativeInstance, mailMessageId, isSpam);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void tagMailAsBusiness(final String mailUuid, final boolean business) throws KryptosException, GhostmailException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            tagMailAsBusiness(this.nativeInstance, mailUuid, business);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void setMailProgressCallback(final ProgressCallbackBase progressCallback) throws GhostmailException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            // A null callback is sent as handle 0. Otherwise the callback's getInstance() value is
            // passed.
            setMailProgressCallback(this.nativeInstance, progressCallback != null ? progressCallback.getInstance() : 0);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void setProgressCallback(final ProgressCallbackBase progressCallback) throws GhostmailException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            setProgressCallback(this.nativeInstance, progressCallback != null ? progressCallback.getInstance() : 0);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    /**
     * Uses throwIfFreed alone, so unlike most operations it has no UI-thread check.
     */
    public MailSignature decryptMailSignature(final Settings settings) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.throwIfFreed();

            // An empty encrypted signature returns a fresh MailSignature without calling native
            // code. A null array would throw on the length read.
            if (settings.encryptedSignature.length == 0) {
                return new MailSignature();
            }

            return decryptMailSignature(this.nativeInstance, settings);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    /**
     * Like decryptMailSignature, this checks only that the session is not freed.
     */
    public void encryptMailSignature(MailSignature signature, final Settings settings) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.throwIfFreed();

            // A null signature is replaced with a new MailSignature, so native code always
            // receives an object.
            if (signature == null) {
                signature = new MailSignature();
            }

            encryptMailSignature(this.nativeInstance, signature, settings);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void setOwnAvatar(final File avatarFile) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            setOwnAvatar(this.nativeInstance, avatarFile.getAbsolutePath());
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void getOwnAvatar(final File resultAvatarFile) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            getOwnAvatar(this.nativeInstance, resultAvatarFile.getAbsolutePath());
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void deleteOwnAvatar() throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            deleteOwnAvatar(this.nativeInstance);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void getUserAvatar(final String username, final String avatarUuid, final File resultAvatarFile) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            getUserAvatar(this.nativeInstance, username, avatarUuid, resultAvatarFile.getAbsolutePath());
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    public void updateDeviceInfo(final ClientTypes.DeviceType deviceType, final String deviceToken) throws GhostmailException, KryptosException {
        this.nativeInstanceLock.readLock().lock();

        try {
            this.checkValidity();

            // The device type is sent as its code, for example kAndroidDevice becomes 1, and a
            // null token is sent as "" so native code never receives null here.
            updateDeviceInfo(this.nativeInstance, deviceType.getValue(), (deviceToken == null ? "" : deviceToken));
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    /**
     * Takes the read lock but runs neither check and declares no exceptions. It calls native code
     * on any thread, and after free() it passes handle 0.
     */
    public SubscriptionInfo getSubscriptionInfo() {
        this.nativeInstanceLock.readLock().lock();

        try {
            return getSubscriptionInfo(this.nativeInstance);
        } finally {
            this.nativeInstanceLock.readLock().unlock();
        }
    }

    // INTERFACE

    private native void free(final int instance);

    private native void changePassword(final int nativeInstance, final String oldPassword, final String newPassword);

    private native void addContact(final int nativeInstance, final String contactName) throws GhostmailException, KryptosException;

    private native void deleteContact(final int nativeInstance, final String contactName) throws GhostmailException, KryptosException;

    private native void acceptContact(final int nativeInstance, final String contactName) throws GhostmailException, KryptosException;

    private native void blockContact(final int nativeInstance, final String contactName) throws GhostmailException, KryptosException;

    private native void unblockContact(final int nativeInstance, final String contactName) throws GhostmailException, KryptosException;

    private native Contact[] getContacts(final int nativeInstance) throws GhostmailException, KryptosException;

    private native void logout(final int nativeInstance);

    private native Settings getSettings(final int nativeInstance) throws GhostmailException, KryptosException;

    private native void setSettings(final int nativeInstance, final Settings settings, final byte[] passwordHash) throws GhostmailException, KryptosException;

    private native MailsInfo checkMails(final int nativeInstance) throws GhostmailException, KryptosException;

    private native void sendMail(final int nativeInstance, final Mail mail) throws GhostmailException, KryptosException;

    private native ChatClientInfo getChatInfo(final int nativeInstance);

    private native String sendMailDraft(final int nativeInstance, final Mail mail) throws GhostmailException, KryptosException;

    private native Vector<Mail> getAllMails(final int nativeInstance, final int mailbox) throws GhostmailException, KryptosException;

    private native Vector<Mail> getMails(final int nativeInstance, final int mailbox, int pageNumber) throws GhostmailException, KryptosException;

    private native Mail getMail(final int nativeInstance, final String messageUuid) throws GhostmailException, KryptosException;

    /**
     * The native call declares only KryptosException. The public deleteMail adds
     * GhostmailException for its Java-side checks.
     */
    private native void deleteMail(final int nativeInstance, final String mailMessageId) throws KryptosException;

    private native AttachmentMetaInfo uploadAttachment(final int nativeInstance, final String filename) throws GhostmailException, KryptosException;

    private native void downloadAttachment(
            final int nativeInstance, final String mailUuid, final String attachmentUuid,
            final String filePath, final long fileSize) throws GhostmailException, KryptosException;

    private native void downloadAttachment(final int nativeInstance, final String mailUuid, final String attachmentUuid, AttachmentDownloadCallback attachDownloadCallback) throws GhostmailException, KryptosException;

    private native void decryptAttachment(final int nativeInstance, final String attachmentUuid, final String encryptedFileName, final String decryptedFileName) throws GhostmailException, KryptosException;

    private native String encryptChatMessage(
            final int nativeInstance, final byte[] messageBody,
            final long autoDestructSeconds, final long timestamp, final AttachmentMetaInfo attachment,
            final AttachmentMetaInfo thumbnail, final String[] recipientsJids) throws GhostmailException, KryptosException;

    private native ChatMessage decryptChatMessage(
            final int nativeInstance, final String encryptedMessage,
            final String fromRecipient) throws GhostmailException, KryptosException;

    private native void downloadChatAttachment(final int nativeInstance, final String attachmentUuid, final String outputAttachmentPath, final long outputAttachmentSize) throws GhostmailException, KryptosException;

    private native void decryptChatAttachment(
            final int nativeInstance, final AttachmentMetaInfo attachment,
            final String encryptedFilePath, final String decryptedFilePath) throws GhostmailException, KryptosException;

    private native AttachmentMetaInfo uploadChatAttachment(final int nativeInstance, final String filePath, final String toUsername) throws GhostmailException, KryptosException;

    private native void removeChatAttachments(final int nativeInstance, final AttachmentMetaInfo[] attachmentsUuids) throws GhostmailException, KryptosException;

    private native void markMailAsRead(final int nativeInstance, final String mailMessageId, final boolean read) throws KryptosException;

    private native void tagMailAsStarred(final int nativeInstance, final String mailUuid, final boolean starred) throws KryptosException;

    private native void markMailAsSpam(final int nativeInstance, final String mailMessageId, final boolean isSpam) throws KryptosException;

    private native void tagMailAsBusiness(final int nativeInstance, final String mailUuid, final boolean business) throws KryptosException;

    /**
     * Both progress setters receive a callback handle as an int, with 0 standing for the null case
     * chosen in the public wrappers.
     */
    private native void setMailProgressCallback(final int nativeInstance, final int progressCallbackInstance);

    private native void setProgressCallback(final int nativeInstance, final int progressCallbackInstance);

    private native MailSignature decryptMailSignature(final int nativeInstance, final Settings settings) throws GhostmailException, KryptosException;

    private native void encryptMailSignature(final int nativeInstance, final MailSignature signature, final Settings settings) throws GhostmailException, KryptosException;

    private native void setOwnAvatar(final int nativeInstance, final String avatarFilePath) throws GhostmailException, KryptosException;

    private native void getOwnAvatar(final int nativeInstance, final String resultAvatarFilePath) throws GhostmailException, KryptosException;

    private native void deleteOwnAvatar(final int nativeInstance) throws GhostmailException, KryptosException;

    private native void getUserAvatar(final int nativeInstance, final String username, final String avatarUuid, final String resultAvatarFilePath) throws GhostmailException, KryptosException;

    private native void updateDeviceInfo(final int nativeInstance, final int deviceType, final String deviceToken) throws GhostmailException, KryptosException;

    private native SubscriptionInfo getSubscriptionInfo(final int nativeInstance);
}
