/*
 * Stand-in for the native part of com.vellemex.ghostapp.sdk.ClientSession (a Robolectric shadow):
 * each call of a session of libGhostmailSDK, answered by Backend. A session that a new login to
 * its account or a logout ended answers kSessionHasExpired.
 */
package com.vellemex.ghostapp.host;

import com.vellemex.ghostapp.sdk.AttachmentMetaInfo;
import com.vellemex.ghostapp.sdk.ChatClientInfo;
import com.vellemex.ghostapp.sdk.ChatMessage;
import com.vellemex.ghostapp.sdk.ClientSession;
import com.vellemex.ghostapp.sdk.ClientTypes;
import com.vellemex.ghostapp.sdk.Contact;
import com.vellemex.ghostapp.sdk.KryptosException;
import com.vellemex.ghostapp.sdk.Mail;
import com.vellemex.ghostapp.sdk.MailSignature;
import com.vellemex.ghostapp.sdk.MailsInfo;
import com.vellemex.ghostapp.sdk.Settings;
import com.vellemex.ghostapp.sdk.SubscriptionInfo;
import com.vellemex.ghostapp.sdk.callbacks.AttachmentDownloadCallback;
import com.vellemex.ghostapp.sdk.callbacks.ProgressCallbackBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Vector;

@Implements(ClientSession.class)
public class ShadowClientSession {
    @Implementation
    protected void free(int instance) {
        Backend.free(instance);
    }

    @Implementation
    protected void changePassword(int nativeInstance, String oldPassword, String newPassword) throws KryptosException {
        Backend.changePassword(Backend.session(nativeInstance), oldPassword, newPassword);
    }

    @Implementation
    protected void addContact(int nativeInstance, String contactName) throws KryptosException {
        Backend.addContact(Backend.session(nativeInstance), contactName);
    }

    @Implementation
    protected void deleteContact(int nativeInstance, String contactName) throws KryptosException {
        Backend.deleteContact(Backend.session(nativeInstance), contactName);
    }

    @Implementation
    protected void acceptContact(int nativeInstance, String contactName) throws KryptosException {
        Backend.acceptContact(Backend.session(nativeInstance), contactName);
    }

    @Implementation
    protected void blockContact(int nativeInstance, String contactName) throws KryptosException {
        Backend.blockContact(Backend.session(nativeInstance), contactName);
    }

    @Implementation
    protected void unblockContact(int nativeInstance, String contactName) throws KryptosException {
        Backend.unblockContact(Backend.session(nativeInstance), contactName);
    }

    @Implementation
    protected Contact[] getContacts(int nativeInstance) throws KryptosException {
        return Backend.getContacts(Backend.session(nativeInstance));
    }

    @Implementation
    protected void logout(int nativeInstance) throws KryptosException {
        Backend.logout(Backend.session(nativeInstance));
    }

    @Implementation
    protected Settings getSettings(int nativeInstance) throws KryptosException {
        return Backend.getSettings(Backend.session(nativeInstance));
    }

    @Implementation
    protected void setSettings(int nativeInstance, Settings settings, byte[] passwordHash) throws KryptosException {
        Backend.setSettings(Backend.session(nativeInstance), settings, passwordHash);
    }

    @Implementation
    protected MailsInfo checkMails(int nativeInstance) throws KryptosException {
        return Backend.checkMails(Backend.session(nativeInstance));
    }

    @Implementation
    protected void sendMail(int nativeInstance, Mail mail) throws KryptosException {
        Backend.sendMail(Backend.session(nativeInstance), mail);
    }

    @Implementation
    protected ChatClientInfo getChatInfo(int nativeInstance) throws KryptosException {
        Backend.Session session = Backend.session(nativeInstance);
        ChatClientInfo info = new ChatClientInfo();
        info.jid = session.account.email();
        info.chatPassword = Backend.chatPassword(session);
        return info;
    }

    @Implementation
    protected String sendMailDraft(int nativeInstance, Mail mail) throws KryptosException {
        return Backend.sendMailDraft(Backend.session(nativeInstance), mail);
    }

    @Implementation
    protected Vector<Mail> getAllMails(int nativeInstance, int mailbox) throws KryptosException {
        return Backend.getAllMails(Backend.session(nativeInstance), mailbox);
    }

    @Implementation
    protected Vector<Mail> getMails(int nativeInstance, int mailbox, int pageNumber) throws KryptosException {
        return Backend.getMails(Backend.session(nativeInstance), mailbox, pageNumber);
    }

    @Implementation
    protected Mail getMail(int nativeInstance, String messageUuid) throws KryptosException {
        return Backend.getMail(Backend.session(nativeInstance), messageUuid);
    }

    @Implementation
    protected void deleteMail(int nativeInstance, String mailMessageId) throws KryptosException {
        Backend.deleteMail(Backend.session(nativeInstance), mailMessageId);
    }

    @Implementation
    protected AttachmentMetaInfo uploadAttachment(int nativeInstance, String filename) throws KryptosException {
        return Backend.uploadAttachment(Backend.session(nativeInstance), filename);
    }

    @Implementation
    protected void downloadAttachment(int nativeInstance, String mailUuid, String attachmentUuid, String filePath, long fileSize) throws KryptosException {
        Backend.downloadAttachment(Backend.session(nativeInstance), mailUuid, attachmentUuid, filePath, fileSize);
    }

    @Implementation
    protected void downloadAttachment(int nativeInstance, String mailUuid, String attachmentUuid, AttachmentDownloadCallback attachDownloadCallback) throws KryptosException {
        Backend.downloadAttachment(Backend.session(nativeInstance), mailUuid, attachmentUuid, attachDownloadCallback);
    }

    @Implementation
    protected void decryptAttachment(int nativeInstance, String attachmentUuid, String encryptedFileName, String decryptedFileName) throws KryptosException {
        Backend.decryptAttachment(Backend.session(nativeInstance), attachmentUuid, encryptedFileName, decryptedFileName);
    }

    @Implementation
    protected String encryptChatMessage(int nativeInstance, byte[] messageBody, long autoDestructSeconds, long timestamp, AttachmentMetaInfo attachment, AttachmentMetaInfo thumbnail, String[] recipientsJids) throws KryptosException {
        return Backend.encryptChatMessage(Backend.session(nativeInstance), messageBody, autoDestructSeconds, timestamp, attachment, thumbnail, recipientsJids);
    }

    @Implementation
    protected ChatMessage decryptChatMessage(int nativeInstance, String encryptedMessage, String fromRecipient) throws KryptosException {
        return Backend.decryptChatMessage(Backend.session(nativeInstance), encryptedMessage, fromRecipient);
    }

    @Implementation
    protected void downloadChatAttachment(int nativeInstance, String attachmentUuid, String outputAttachmentPath, long outputAttachmentSize) throws KryptosException {
        Backend.downloadChatAttachment(Backend.session(nativeInstance), attachmentUuid, outputAttachmentPath, outputAttachmentSize);
    }

    @Implementation
    protected void decryptChatAttachment(int nativeInstance, AttachmentMetaInfo attachment, String encryptedFilePath, String decryptedFilePath) throws KryptosException {
        Backend.session(nativeInstance);
        Backend.decryptChatAttachment(attachment, encryptedFilePath, decryptedFilePath);
    }

    @Implementation
    protected AttachmentMetaInfo uploadChatAttachment(int nativeInstance, String filePath, String toUsername) throws KryptosException {
        return Backend.uploadChatAttachment(Backend.session(nativeInstance), filePath, toUsername);
    }

    @Implementation
    protected void removeChatAttachments(int nativeInstance, AttachmentMetaInfo[] attachmentsUuids) throws KryptosException {
        Backend.removeChatAttachments(Backend.session(nativeInstance), attachmentsUuids);
    }

    @Implementation
    protected void markMailAsRead(int nativeInstance, String mailMessageId, boolean read) throws KryptosException {
        Backend.markMailAsRead(Backend.session(nativeInstance), mailMessageId, read);
    }

    @Implementation
    protected void tagMailAsStarred(int nativeInstance, String mailUuid, boolean starred) throws KryptosException {
        Backend.tagMailAsStarred(Backend.session(nativeInstance), mailUuid, starred);
    }

    @Implementation
    protected void markMailAsSpam(int nativeInstance, String mailMessageId, boolean isSpam) throws KryptosException {
        Backend.markMailAsSpam(Backend.session(nativeInstance), mailMessageId, isSpam);
    }

    @Implementation
    protected void tagMailAsBusiness(int nativeInstance, String mailUuid, boolean business) throws KryptosException {
        Backend.tagMailAsBusiness(Backend.session(nativeInstance), mailUuid, business);
    }

    @Implementation
    protected void setMailProgressCallback(int nativeInstance, int progressCallbackInstance) throws KryptosException {
        Backend.session(nativeInstance).mailProgress = progressCallbackInstance == 0 ? null : Backend.handle(progressCallbackInstance, ProgressCallbackBase.class);
    }

    @Implementation
    protected void setProgressCallback(int nativeInstance, int progressCallbackInstance) throws KryptosException {
        Backend.session(nativeInstance).progress = progressCallbackInstance == 0 ? null : Backend.handle(progressCallbackInstance, ProgressCallbackBase.class);
    }

    @Implementation
    protected MailSignature decryptMailSignature(int nativeInstance, Settings settings) throws KryptosException {
        return Backend.decryptMailSignature(Backend.session(nativeInstance), settings);
    }

    @Implementation
    protected void encryptMailSignature(int nativeInstance, MailSignature signature, Settings settings) throws KryptosException {
        Backend.encryptMailSignature(Backend.session(nativeInstance), signature, settings);
    }

    @Implementation
    protected void setOwnAvatar(int nativeInstance, String avatarFilePath) throws KryptosException {
        Backend.setOwnAvatar(Backend.session(nativeInstance), avatarFilePath);
    }

    @Implementation
    protected void getOwnAvatar(int nativeInstance, String resultAvatarFilePath) throws KryptosException {
        Backend.getOwnAvatar(Backend.session(nativeInstance), resultAvatarFilePath);
    }

    @Implementation
    protected void deleteOwnAvatar(int nativeInstance) throws KryptosException {
        Backend.deleteOwnAvatar(Backend.session(nativeInstance));
    }

    @Implementation
    protected void getUserAvatar(int nativeInstance, String username, String avatarUuid, String resultAvatarFilePath) throws KryptosException {
        Backend.session(nativeInstance);
        Backend.getUserAvatar(username, avatarUuid, resultAvatarFilePath);
    }

    @Implementation
    protected void updateDeviceInfo(int nativeInstance, int deviceType, String deviceToken) throws KryptosException {
        Backend.updateDeviceInfo(Backend.session(nativeInstance), deviceType, deviceToken);
    }

    @Implementation
    protected SubscriptionInfo getSubscriptionInfo(int nativeInstance) throws KryptosException {
        Backend.session(nativeInstance);
        SubscriptionInfo info = new SubscriptionInfo();
        info.setSubscriptionType(ClientTypes.SubscriptionType.kFree.ordinal());
        return info;
    }
}
