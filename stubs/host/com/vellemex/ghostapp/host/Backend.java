/*
 * Stand-in for the GhostMail server behind the native libGhostmailSDK, kept in this JVM: accounts
 * and sessions, mailboxes, contacts, settings, attachments and avatars, and the keys that seal
 * chat messages. The shadows of the SDK classes (ShadowClient, ShadowClientSession,
 * ShadowProgressCallbackBase) hand their native calls to it. Encryption is javax.crypto's. The
 * chat accounts live on the chat server (stubs/prosody.cfg.lua), made there by in-band
 * registration.
 */
package com.vellemex.ghostapp.host;

import com.vellemex.ghostapp.activities.LoginActivity;
import com.vellemex.ghostapp.sdk.AttachmentMetaInfo;
import com.vellemex.ghostapp.sdk.ChatMessage;
import com.vellemex.ghostapp.sdk.ClientTypes.ErrorCode;
import com.vellemex.ghostapp.sdk.ClientTypes.Mailbox;
import com.vellemex.ghostapp.sdk.Contact;
import com.vellemex.ghostapp.sdk.KryptosException;
import com.vellemex.ghostapp.sdk.Mail;
import com.vellemex.ghostapp.sdk.MailSignature;
import com.vellemex.ghostapp.sdk.MailsInfo;
import com.vellemex.ghostapp.sdk.Settings;
import com.vellemex.ghostapp.sdk.callbacks.AttachmentDownloadCallback;
import com.vellemex.ghostapp.sdk.callbacks.ProgressCallbackBase;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class Backend {
    static final String DOMAIN = "ghostmail.com";
    static final int PAGE_SIZE = 10;
    static final int MAX_RECIPIENTS = 10;
    static final long MAX_ATTACHMENT_SIZE = 25L * 1024 * 1024;
    /** At least 8 characters with a lower-case and an upper-case letter and a digit (R.string.error_password_not_pass_requirements). */
    static final Pattern PASSWORD_RULE = Pattern.compile("(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).{8,}");
    private static final Pattern ADDRESS = Pattern.compile("<([^>]+)>");
    private static final int CHUNK = 16 * 1024;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static final class Account {
        final String name;
        byte[] passwordHash;
        final String chatPassword;
        public final byte[] totpSecret = random(20);
        final byte[] masterKey = random(32);
        final KeyPair chatKeys;
        Settings settings = new Settings();
        final Map<String, Contact.ContactStatus> contacts = new LinkedHashMap<>();
        final List<StoredMail> mails = new ArrayList<>();
        byte[] avatar;
        String avatarUuid = "";
        int deviceType;
        public String deviceToken = "";

        Account(String name, byte[] passwordHash) throws GeneralSecurityException {
            this.name = name;
            this.passwordHash = passwordHash;
            this.chatPassword = hex(random(16));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            this.chatKeys = generator.generateKeyPair();
            settings.encryptedSignature = new byte[0];
            settings.signatureIv = new byte[0];
            settings.signatureKey = new byte[0];
            settings.signatureOfSignature = new byte[0];
        }

        String email() {
            return name + "@" + DOMAIN;
        }
    }

    static final class StoredMail {
        final Mail mail;
        final Mailbox folder;
        final long expiresAt;

        StoredMail(Mail mail, Mailbox folder) {
            this.mail = mail;
            this.folder = folder;
            this.expiresAt = mail.autoDestructHours > 0 ? (long) mail.timestamp + mail.autoDestructHours * 3600_000L : Long.MAX_VALUE;
        }
    }

    static final class Session {
        final Account account;
        boolean ended;
        ProgressCallbackBase progress;
        ProgressCallbackBase mailProgress;

        Session(Account account) {
            this.account = account;
        }
    }

    static final class ClientState {
        int deviceType;
        String deviceToken = "";
    }

    /** An uploaded attachment: what the server keeps is sealed; the key goes with the mail. */
    static final class Blob {
        final byte[] sealed;
        final byte[] key;
        final String owner;

        Blob(byte[] sealed, byte[] key, String owner) {
            this.sealed = sealed;
            this.key = key;
            this.owner = owner;
        }
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<Integer, Object> handles = new HashMap<>();
    private static final Map<String, Blob> blobs = new HashMap<>();
    private static int lastHandle = 0;

    private Backend() {
    }

    // HANDLES

    static synchronized int register(Object object) {
        handles.put(++lastHandle, object);
        return lastHandle;
    }

    static synchronized void free(int handle) {
        handles.remove(handle);
    }

    static synchronized <T> T handle(int handle, Class<T> type) throws KryptosException {
        Object object = handles.get(handle);
        if (!type.isInstance(object)) {
            throw new KryptosException(ErrorCode.kProtocolError);
        }
        return type.cast(object);
    }

    /** The session behind a handle; one that a new login or a logout ended answers kSessionHasExpired. */
    static Session session(int handle) throws KryptosException {
        Session session = handle(handle, Session.class);
        if (session.ended) {
            com.vellemex.ghostapp.sdk.Client.onSessionExpired();
            throw new KryptosException(ErrorCode.kSessionHasExpired);
        }
        return session;
    }

    public static synchronized Account account(String username) {
        return accounts.get(bareName(username));
    }

    static String bareName(String address) {
        Matcher matcher = ADDRESS.matcher(address);
        String bare = (matcher.find() ? matcher.group(1) : address).trim().toLowerCase(Locale.ROOT);
        return bare.endsWith("@" + DOMAIN) ? bare.substring(0, bare.length() - DOMAIN.length() - 1) : bare;
    }

    // ACCOUNTS

    static synchronized void checkUsername(String username) throws KryptosException {
        if (username.length() < 3 || !LoginActivity.USERNAME_VALIDATION_PATTERN.matcher(username).matches()) {
            throw new KryptosException(ErrorCode.kInvalidUsernameFormat);
        }
        if (accounts.containsKey(username)) {
            throw new KryptosException(ErrorCode.kUsernameAlreadyInUse);
        }
    }

    static void registerUser(String username, String password) throws KryptosException {
        Account account;
        synchronized (Backend.class) {
            checkUsername(username);
            if (!PASSWORD_RULE.matcher(password).matches()) {
                throw new KryptosException(ErrorCode.kInvalidPasswordFormat);
            }
            try {
                account = new Account(username, passwordHash(username, password));
            } catch (GeneralSecurityException e) {
                throw new KryptosException(ErrorCode.kCryptoError);
            }
            accounts.put(username, account);
        }
        try {
            createChatAccount(account.name, account.chatPassword);
        } catch (Exception e) {
            synchronized (Backend.class) {
                accounts.remove(username);
            }
            throw new KryptosException(ErrorCode.kNetworkError);
        }
    }

    /** In-band registration (XEP-0077) of the account's chat login on the chat server. */
    private static void createChatAccount(String name, String password) throws Exception {
        XMPPTCPConnection connection = chatConnection(XMPPTCPConnectionConfiguration.builder());
        try {
            connection.connect();
            AccountManager accountManager = AccountManager.getInstance(connection);
            accountManager.sensitiveOperationOverInsecureConnection(true);
            accountManager.createAccount(name, password);
        } finally {
            connection.disconnect();
        }
    }

    static byte[] passwordHash(String username, String password) throws KryptosException {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), ("ghostmail:" + username).getBytes(StandardCharsets.UTF_8), 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new KryptosException(ErrorCode.kCryptoError);
        }
    }

    /**
     * Logs in by password hash; a new login ends the account's earlier sessions.
     *
     * @return the handle of the new session
     */
    static synchronized int login(ClientState client, String username, byte[] hash, String otp) throws KryptosException {
        if (username.isEmpty()) {
            throw new KryptosException(ErrorCode.kUsernameRequired);
        }
        if (hash == null || hash.length == 0) {
            throw new KryptosException(ErrorCode.kPasswordRequired);
        }
        Account account = accounts.get(username);
        if (account == null || !MessageDigest.isEqual(account.passwordHash, hash)) {
            throw new KryptosException(ErrorCode.kUsernameOrPasswordWrong);
        }
        if (account.settings.tfaEnabled) {
            if (otp == null || otp.isEmpty()) {
                throw new KryptosException(ErrorCode.k2FARequired);
            }
            long now = System.currentTimeMillis();
            if (!otp.equals(totp(account.totpSecret, now)) && !otp.equals(totp(account.totpSecret, now - 30_000))) {
                throw new KryptosException(ErrorCode.kVerificationError);
            }
        }
        for (Object object : handles.values()) {
            if (object instanceof Session && ((Session) object).account == account) {
                ((Session) object).ended = true;
            }
        }
        account.deviceType = client.deviceType;
        if (!client.deviceToken.isEmpty()) {
            account.deviceToken = client.deviceToken;
        }
        return register(new Session(account));
    }

    /** The six-digit time-based one-time password (RFC 6238, HMAC-SHA1, 30 s steps) of a secret. */
    public static String totp(byte[] secret, long timeMillis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30_000).array());
            int offset = hash[hash.length - 1] & 0xf;
            int code = (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1_000_000;
            return String.format(Locale.ROOT, "%06d", code);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void changePassword(Session session, String oldPassword, String newPassword) throws KryptosException {
        Account account = session.account;
        if (!MessageDigest.isEqual(account.passwordHash, passwordHash(account.name, oldPassword))) {
            throw new KryptosException(ErrorCode.kPasswordWrong);
        }
        if (!PASSWORD_RULE.matcher(newPassword).matches()) {
            throw new KryptosException(ErrorCode.kInvalidPasswordFormat);
        }
        account.passwordHash = passwordHash(account.name, newPassword);
    }

    static synchronized void logout(Session session) {
        session.ended = true;
    }

    static synchronized void updateDeviceInfo(Session session, int deviceType, String deviceToken) {
        session.account.deviceType = deviceType;
        session.account.deviceToken = deviceToken;
    }

    // SETTINGS

    static synchronized Settings getSettings(Session session) {
        return copy(session.account.settings);
    }

    static synchronized void setSettings(Session session, Settings settings, byte[] passwordHash) throws KryptosException {
        if (!MessageDigest.isEqual(session.account.passwordHash, passwordHash)) {
            throw new KryptosException(ErrorCode.kPasswordWrong);
        }
        session.account.settings = copy(settings);
    }

    private static Settings copy(Settings from) {
        Settings to = new Settings();
        for (java.lang.reflect.Field field : Settings.class.getFields()) {
            try {
                Object value = field.get(from);
                field.set(to, value instanceof byte[] ? ((byte[]) value).clone() : value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return to;
    }

    /** Seals the signature with a new key, itself sealed with the account's key, and signs the result. */
    static synchronized void encryptMailSignature(Session session, MailSignature signature, Settings settings) throws KryptosException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(signature.id);
            out.writeUTF(signature.name);
            out.writeUTF(signature.text);
            byte[] key = random(32);
            settings.signatureIv = random(12);
            settings.encryptedSignature = aes(Cipher.ENCRYPT_MODE, key, settings.signatureIv, bytes.toByteArray());
            settings.signatureKey = seal(session.account.masterKey, key);
            settings.signatureOfSignature = hmac(session.account.masterKey, settings.encryptedSignature);
        } catch (IOException | GeneralSecurityException e) {
            throw new KryptosException(ErrorCode.kCryptoError);
        }
    }

    static synchronized MailSignature decryptMailSignature(Session session, Settings settings) throws KryptosException {
        byte[] masterKey = session.account.masterKey;
        try {
            if (!MessageDigest.isEqual(hmac(masterKey, settings.encryptedSignature), settings.signatureOfSignature)) {
                throw new KryptosException(ErrorCode.kVerificationError);
            }
            byte[] key = open(masterKey, settings.signatureKey);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    aes(Cipher.DECRYPT_MODE, key, settings.signatureIv, settings.encryptedSignature)));
            MailSignature signature = new MailSignature();
            signature.id = in.readInt();
            signature.name = in.readUTF();
            signature.text = in.readUTF();
            return signature;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            throw new KryptosException(ErrorCode.kCryptoError);
        }
    }

    // CONTACTS

    static synchronized Contact[] getContacts(Session session) {
        List<Contact> result = new ArrayList<>();
        for (Map.Entry<String, Contact.ContactStatus> entry : session.account.contacts.entrySet()) {
            Account other = accounts.get(entry.getKey());
            Contact contact = new Contact();
            contact.username = other.name;
            contact.email = other.email();
            contact.displayName = other.settings.displayName;
            contact.avatarUuid = other.avatarUuid;
            contact.status = entry.getValue();
            result.add(contact);
        }
        return result.toArray(new Contact[0]);
    }

    /** A request: it stands as RequestedTo for the asker and RequestedFrom for the one asked. */
    static synchronized void addContact(Session session, String contactName) throws KryptosException {
        Account me = session.account;
        Account other = accounts.get(bareName(contactName));
        if (other == null || other == me) {
            throw new KryptosException(ErrorCode.kUsernameNotExist);
        }
        if (me.contacts.containsKey(other.name)) {
            throw new KryptosException(ErrorCode.kUsernameAlreadyInContactList);
        }
        if (other.contacts.get(me.name) == Contact.ContactStatus.RequestedTo) {
            confirm(me, other);
            return;
        }
        me.contacts.put(other.name, Contact.ContactStatus.RequestedTo);
        if (other.contacts.get(me.name) != Contact.ContactStatus.Blocked) {
            other.contacts.put(me.name, Contact.ContactStatus.RequestedFrom);
        }
    }

    static synchronized void acceptContact(Session session, String contactName) throws KryptosException {
        Account other = contactOf(session, contactName);
        if (session.account.contacts.get(other.name) != Contact.ContactStatus.RequestedFrom) {
            throw new KryptosException(ErrorCode.kUsernameNotExist);
        }
        confirm(session.account, other);
    }

    private static void confirm(Account one, Account other) throws KryptosException {
        one.contacts.put(other.name, Contact.ContactStatus.Confirmed);
        if (other.contacts.get(one.name) != Contact.ContactStatus.Blocked) {
            other.contacts.put(one.name, Contact.ContactStatus.Confirmed);
            rosters(one, other, true);
        }
    }

    /**
     * Confirmed contacts see each other's presence on the chat server: each adds the other to its
     * roster with a subscription, which the other accepts; a removed contact leaves both rosters.
     */
    private static void rosters(Account one, Account other, boolean add) throws KryptosException {
        XMPPTCPConnection first = null;
        XMPPTCPConnection second = null;
        try {
            first = chatLogin(one);
            second = chatLogin(other);
            for (XMPPTCPConnection[] pair : new XMPPTCPConnection[][]{{first, second}, {second, first}}) {
                Roster roster = Roster.getInstanceFor(pair[0]);
                String peer = pair[1].getUser().split("/")[0];
                if (add) {
                    roster.createEntry(peer, peer.split("@")[0], null);
                } else if (roster.getEntry(peer) != null) {
                    roster.removeEntry(roster.getEntry(peer));
                }
            }
            Thread.sleep(300);
        } catch (Exception e) {
            throw new KryptosException(ErrorCode.kNetworkError);
        } finally {
            for (XMPPTCPConnection connection : new XMPPTCPConnection[]{first, second}) {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private static XMPPTCPConnection chatLogin(Account account) throws Exception {
        XMPPTCPConnection connection = chatConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(account.name, account.chatPassword).setResource("server"));
        Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        connection.connect();
        connection.login();
        Roster.getInstanceFor(connection).reloadAndWait();
        return connection;
    }

    private static XMPPTCPConnection chatConnection(XMPPTCPConnectionConfiguration.Builder builder) {
        return new XMPPTCPConnection(builder.setServiceName(DOMAIN).setHost("localhost").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
    }

    /** Also withdraws a request or turns one down. */
    static synchronized void deleteContact(Session session, String contactName) throws KryptosException {
        Account other = contactOf(session, contactName);
        boolean confirmed = session.account.contacts.remove(other.name) == Contact.ContactStatus.Confirmed;
        if (other.contacts.get(session.account.name) != Contact.ContactStatus.Blocked) {
            other.contacts.remove(session.account.name);
        }
        if (confirmed) {
            rosters(session.account, other, false);
        }
    }

    static synchronized void blockContact(Session session, String contactName) throws KryptosException {
        Account other = accounts.get(bareName(contactName));
        if (other == null) {
            throw new KryptosException(ErrorCode.kUsernameNotExist);
        }
        session.account.contacts.put(other.name, Contact.ContactStatus.Blocked);
    }

    static synchronized void unblockContact(Session session, String contactName) throws KryptosException {
        Account other = contactOf(session, contactName);
        session.account.contacts.put(other.name, Contact.ContactStatus.Confirmed);
    }

    private static Account contactOf(Session session, String contactName) throws KryptosException {
        Account other = accounts.get(bareName(contactName));
        if (other == null || !session.account.contacts.containsKey(other.name)) {
            throw new KryptosException(ErrorCode.kUsernameNotExist);
        }
        return other;
    }

    private static boolean blocks(Account account, Account sender) {
        return account.contacts.get(sender.name) == Contact.ContactStatus.Blocked;
    }

    // AVATARS

    static synchronized void setOwnAvatar(Session session, String path) throws KryptosException {
        session.account.avatar = read(new File(path));
        session.account.avatarUuid = newUuid();
    }

    static synchronized void getOwnAvatar(Session session, String resultPath) throws KryptosException {
        writeAvatar(session.account, session.account.avatarUuid, resultPath);
    }

    static synchronized void deleteOwnAvatar(Session session) {
        session.account.avatar = null;
        session.account.avatarUuid = "";
    }

    static synchronized void getUserAvatar(String username, String avatarUuid, String resultPath) throws KryptosException {
        Account account = accounts.get(bareName(username));
        if (account == null) {
            throw new KryptosException(ErrorCode.kUsernameNotExist);
        }
        writeAvatar(account, avatarUuid, resultPath);
    }

    private static void writeAvatar(Account account, String avatarUuid, String path) throws KryptosException {
        if (account.avatar == null || !account.avatarUuid.equals(avatarUuid)) {
            throw new KryptosException(ErrorCode.kAvatarNotExists);
        }
        write(new File(path), account.avatar);
    }

    // MAIL

    static synchronized MailsInfo checkMails(Session session) {
        purge(session.account);
        MailsInfo info = new MailsInfo();
        for (StoredMail stored : session.account.mails) {
            if (stored.folder == Mailbox.kInbox && !stored.mail.spam) {
                info.totalCount++;
                if (!stored.mail.read) {
                    info.unreadCount++;
                }
            } else if (stored.folder == Mailbox.kDrafts) {
                info.draftsCount++;
            } else if (stored.folder == Mailbox.kSent && !stored.mail.read) {
                info.unreadSentCount++;
            }
        }
        return info;
    }

    /** Delivers the mail to each recipient here, keeps it in the sender's Sent and drops its draft. */
    static synchronized void sendMail(Session session, Mail mail) throws KryptosException {
        Account sender = session.account;
        List<String> recipients = new ArrayList<>(mail.to);
        recipients.addAll(mail.cc);
        recipients.addAll(mail.bcc);
        if (recipients.isEmpty()) {
            throw new KryptosException(ErrorCode.kUsernameRequired);
        }
        if (recipients.size() > MAX_RECIPIENTS) {
            throw new KryptosException(ErrorCode.kTooManyUsernames);
        }
        List<Account> local = new ArrayList<>();
        for (String recipient : recipients) {
            String address = bareName(recipient);
            if (!address.contains("@")) {
                Account account = accounts.get(address);
                if (account == null) {
                    throw new KryptosException(ErrorCode.kEmailDoesNotExist);
                }
                if (!local.contains(account)) {
                    local.add(account);
                }
            }
        }
        for (AttachmentMetaInfo attachment : mail.attachments) {
            if (!blobs.containsKey(attachment.uuid)) {
                throw new KryptosException(ErrorCode.kBadAttachmentUuid);
            }
        }
        removeMail(sender, mail.uuid, Mailbox.kDrafts);
        String messageId = "<" + newUuid() + "@" + DOMAIN + ">";
        double now = System.currentTimeMillis();
        Mail sent = copy(mail, newUuid(), messageId, now);
        sent.from = sender.email();
        sent.read = true;
        sender.mails.add(new StoredMail(sent, Mailbox.kSent));
        for (Account account : local) {
            if (blocks(account, sender)) {
                continue;
            }
            Mail received = copy(mail, newUuid(), messageId, now);
            received.from = sender.email();
            received.bcc = new Vector<>();
            received.read = false;
            received.starred = false;
            received.business = false;
            received.spam = false;
            account.mails.add(new StoredMail(received, Mailbox.kInbox));
        }
    }

    /** @return the draft's uuid, new for a new draft */
    static synchronized String sendMailDraft(Session session, Mail mail) {
        Account account = session.account;
        StoredMail existing = find(account, mail.uuid);
        String uuid = existing != null && existing.folder == Mailbox.kDrafts ? mail.uuid : newUuid();
        removeMail(account, uuid, Mailbox.kDrafts);
        Mail draft = copy(mail, uuid, "draft:" + uuid, System.currentTimeMillis());
        draft.from = account.email();
        draft.read = true;
        account.mails.add(new StoredMail(draft, Mailbox.kDrafts));
        return uuid;
    }

    static synchronized Vector<Mail> getAllMails(Session session, int mailbox) {
        return new Vector<>(mailbox(session.account, mailbox));
    }

    /** Page 1 holds the newest ten; a page past the end is empty. */
    static synchronized Vector<Mail> getMails(Session session, int mailbox, int page) {
        List<Mail> all = mailbox(session.account, mailbox);
        int from = Math.max(0, (page - 1) * PAGE_SIZE);
        return new Vector<>(all.subList(Math.min(from, all.size()), Math.min(from + PAGE_SIZE, all.size())));
    }

    private static List<Mail> mailbox(Account account, int mailbox) {
        purge(account);
        Mailbox box = Mailbox.values()[mailbox];
        List<Mail> result = new ArrayList<>();
        for (int i = account.mails.size() - 1; i >= 0; i--) {
            StoredMail stored = account.mails.get(i);
            Mail mail = stored.mail;
            boolean in;
            switch (box) {
                case kStarred: in = mail.starred && stored.folder != Mailbox.kDrafts; break;
                case kBusiness: in = mail.business && stored.folder != Mailbox.kDrafts; break;
                case kSpam: in = mail.spam; break;
                case kInbox: in = stored.folder == Mailbox.kInbox && !mail.spam; break;
                default: in = stored.folder == box;
            }
            if (in) {
                result.add(copy(mail, mail.uuid, mail.messageId, mail.timestamp));
            }
        }
        // newest first; of two sent in the same millisecond, the one stored later
        Collections.sort(result, (a, b) -> Double.compare(b.timestamp, a.timestamp));
        return result;
    }

    static synchronized Mail getMail(Session session, String uuid) throws KryptosException {
        purge(session.account);
        StoredMail stored = find(session.account, uuid);
        if (stored == null) {
            throw new KryptosException(ErrorCode.kEmailDoesNotExist);
        }
        return copy(stored.mail, stored.mail.uuid, stored.mail.messageId, stored.mail.timestamp);
    }

    static synchronized void deleteMail(Session session, String messageId) throws KryptosException {
        StoredMail stored = findByMessageId(session.account, messageId);
        session.account.mails.remove(stored);
    }

    static synchronized void markMailAsRead(Session session, String messageId, boolean read) throws KryptosException {
        findByMessageId(session.account, messageId).mail.read = read;
    }

    static synchronized void markMailAsSpam(Session session, String messageId, boolean spam) throws KryptosException {
        findByMessageId(session.account, messageId).mail.spam = spam;
    }

    static synchronized void tagMailAsStarred(Session session, String uuid, boolean starred) throws KryptosException {
        mailByUuid(session.account, uuid).starred = starred;
    }

    static synchronized void tagMailAsBusiness(Session session, String uuid, boolean business) throws KryptosException {
        mailByUuid(session.account, uuid).business = business;
    }

    private static Mail mailByUuid(Account account, String uuid) throws KryptosException {
        StoredMail stored = find(account, uuid);
        if (stored == null) {
            throw new KryptosException(ErrorCode.kEmailDoesNotExist);
        }
        return stored.mail;
    }

    private static StoredMail findByMessageId(Account account, String messageId) throws KryptosException {
        for (StoredMail stored : account.mails) {
            if (stored.mail.messageId.equals(messageId)) {
                return stored;
            }
        }
        throw new KryptosException(ErrorCode.kEmailDoesNotExist);
    }

    private static StoredMail find(Account account, String uuid) {
        for (StoredMail stored : account.mails) {
            if (stored.mail.uuid.equals(uuid)) {
                return stored;
            }
        }
        return null;
    }

    private static void removeMail(Account account, String uuid, Mailbox folder) {
        StoredMail stored = find(account, uuid);
        if (stored != null && stored.folder == folder) {
            account.mails.remove(stored);
        }
    }

    /** Mails past their self-destruct time are gone. */
    private static void purge(Account account) {
        long now = System.currentTimeMillis();
        account.mails.removeIf(stored -> stored.expiresAt <= now);
    }

    private static Mail copy(Mail from, String uuid, String messageId, double timestamp) {
        Mail mail = new Mail();
        mail.uuid = uuid;
        mail.messageId = messageId;
        mail.from = from.from;
        mail.to = new Vector<>(from.to);
        mail.cc = new Vector<>(from.cc);
        mail.bcc = new Vector<>(from.bcc);
        mail.subject = from.subject;
        mail.body = from.body;
        mail.attachments = new Vector<>();
        for (AttachmentMetaInfo attachment : from.attachments) {
            AttachmentMetaInfo info = new AttachmentMetaInfo();
            info.uuid = attachment.uuid;
            info.name = attachment.name;
            info.mimeType = attachment.mimeType;
            info.size = attachment.size;
            info.attachmentType = attachment.attachmentType;
            mail.attachments.add(info);
        }
        mail.timestamp = timestamp;
        mail.starred = from.starred;
        mail.business = from.business;
        mail.spam = from.spam;
        mail.read = from.read;
        mail.plain = from.plain;
        mail.autoDestructHours = from.autoDestructHours;
        return mail;
    }

    // ATTACHMENTS

    /** Seals and stores a mail attachment; its key stays with the server. */
    static AttachmentMetaInfo uploadAttachment(Session session, String path) throws KryptosException {
        byte[] plain = upload(session.mailProgress, path);
        byte[] key = random(32);
        AttachmentMetaInfo info = describe(path, plain.length);
        synchronized (Backend.class) {
            blobs.put(info.uuid, new Blob(seal(key, plain), key, session.account.name));
        }
        return info;
    }

    /** Writes the sealed attachment of a mail of the account to the file, from the file's length on. */
    static void downloadAttachment(Session session, String mailUuid, String attachmentUuid, String path, long offset) throws KryptosException {
        writeFrom(session.mailProgress, mailBlob(session, mailUuid, attachmentUuid).sealed, path, offset);
    }

    /** Reads the file as it goes up, reporting the transfer; a file over the limit is refused. */
    private static byte[] upload(ProgressCallbackBase progress, String path) throws KryptosException {
        byte[] plain = transfer(progress, read(new File(path)));
        if (plain.length > MAX_ATTACHMENT_SIZE) {
            throw new KryptosException(ErrorCode.kFileTooBig);
        }
        return plain;
    }

    /** A new server attachment for the uploaded file. */
    private static AttachmentMetaInfo describe(String path, int size) {
        File file = new File(path);
        AttachmentMetaInfo info = new AttachmentMetaInfo();
        info.uuid = newUuid();
        info.name = file.getName();
        info.size = size;
        info.mimeType = com.vellemex.ghostapp.sdk.Common.getMimeType(file);
        info.filePath = path;
        return info;
    }

    /** Writes what the file lacks of the data, from the file's length on, reporting the transfer. */
    private static void writeFrom(ProgressCallbackBase progress, byte[] data, String path, long offset) throws KryptosException {
        if (offset > data.length) {
            offset = 0;
        }
        byte[] rest = transfer(progress, Arrays.copyOfRange(data, (int) offset, data.length));
        try (RandomAccessFile out = new RandomAccessFile(path, "rw")) {
            out.setLength(offset);
            out.seek(offset);
            out.write(rest);
        } catch (IOException e) {
            throw new KryptosException(ErrorCode.kFileError);
        }
    }

    private static synchronized Blob blob(String attachmentUuid) throws KryptosException {
        Blob blob = blobs.get(attachmentUuid);
        if (blob == null) {
            throw new KryptosException(ErrorCode.kBadAttachmentUuid);
        }
        return blob;
    }

    /** Hands the opened attachment to the callback in chunks; false from it cancels. */
    static void downloadAttachment(Session session, String mailUuid, String attachmentUuid, AttachmentDownloadCallback callback) throws KryptosException {
        Blob blob = mailBlob(session, mailUuid, attachmentUuid);
        byte[] plain = open(blob.key, blob.sealed);
        for (int offset = 0; offset < plain.length || offset == 0; offset += CHUNK) {
            int length = Math.min(CHUNK, plain.length - offset);
            if (!callback.onAttachmentDownloadCallback(Arrays.copyOfRange(plain, offset, offset + length), length, offset)) {
                throw new KryptosException(ErrorCode.kCanceled);
            }
            if (plain.length == 0) {
                break;
            }
        }
    }

    static void decryptAttachment(Session session, String attachmentUuid, String encryptedPath, String decryptedPath) throws KryptosException {
        Blob blob = blob(attachmentUuid);
        write(new File(decryptedPath), open(blob.key, read(new File(encryptedPath))));
    }

    private static synchronized Blob mailBlob(Session session, String mailUuid, String attachmentUuid) throws KryptosException {
        StoredMail stored = find(session.account, mailUuid);
        Blob blob = blobs.get(attachmentUuid);
        boolean inMail = false;
        if (stored != null) {
            for (AttachmentMetaInfo attachment : stored.mail.attachments) {
                inMail |= attachment.uuid.equals(attachmentUuid);
            }
        }
        if (blob == null || !inMail) {
            throw new KryptosException(ErrorCode.kBadAttachmentUuid);
        }
        return blob;
    }

    /** Seals a chat attachment with a new key that goes to the recipient in the message. */
    static AttachmentMetaInfo uploadChatAttachment(Session session, String path, String toUsername) throws KryptosException {
        byte[] plain = upload(session.progress, path);
        byte[] key = random(32);
        byte[] sealed = seal(key, plain);
        AttachmentMetaInfo info = describe(path, plain.length);
        info.encryptionKey = key;
        try {
            info.hmacSignature = hmac(key, sealed);
        } catch (GeneralSecurityException e) {
            throw new KryptosException(ErrorCode.kCryptoError);
        }
        synchronized (Backend.class) {
            blobs.put(info.uuid, new Blob(sealed, null, session.account.name));
        }
        return info;
    }

    static void downloadChatAttachment(Session session, String attachmentUuid, String path, long offset) throws KryptosException {
        writeFrom(session.progress, blob(attachmentUuid).sealed, path, offset);
    }

    /** Checks the sealed file against the message's HMAC, then opens it with the message's key. */
    static void decryptChatAttachment(AttachmentMetaInfo attachment, String encryptedPath, String decryptedPath) throws KryptosException {
        byte[] sealed = read(new File(encryptedPath));
        try {
            if (!MessageDigest.isEqual(hmac(attachment.encryptionKey, sealed), attachment.hmacSignature)) {
                throw new KryptosException(ErrorCode.kVerificationError);
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KryptosException(ErrorCode.kCryptoError);
        }
        write(new File(decryptedPath), open(attachment.encryptionKey, sealed));
    }

    static synchronized void removeChatAttachments(Session session, AttachmentMetaInfo[] attachments) {
        for (AttachmentMetaInfo attachment : attachments) {
            Blob blob = blobs.get(attachment.uuid);
            if (blob != null && blob.owner.equals(session.account.name)) {
                blobs.remove(attachment.uuid);
            }
        }
    }

    /** Reports the transfer in chunks to the progress callback; false from it cancels. */
    private static byte[] transfer(ProgressCallbackBase progress, byte[] data) throws KryptosException {
        if (progress != null) {
            for (int done = 0; ; done = Math.min(done + CHUNK, data.length)) {
                if (!progress.onAttachmentLoadCallback(done, data.length)) {
                    throw new KryptosException(ErrorCode.kCanceled);
                }
                if (done == data.length) {
                    break;
                }
            }
        }
        return data;
    }

    // CHAT

    /**
     * Seals the message for the recipients and the sender: the content under a new key, that key
     * under each one's public key, all signed with the sender's private key.
     */
    static String encryptChatMessage(Session session, byte[] body, long autoDestructSeconds, long timestamp,
                                     AttachmentMetaInfo attachment, AttachmentMetaInfo thumbnail, String[] recipients) throws KryptosException {
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(content);
            writeBytes(out, body);
            out.writeLong(autoDestructSeconds);
            out.writeLong(timestamp);
            writeAttachment(out, attachment);
            writeAttachment(out, thumbnail);
            byte[] key = random(32);
            Map<String, PublicKey> keys = new LinkedHashMap<>();
            synchronized (Backend.class) {
                keys.put(session.account.name, session.account.chatKeys.getPublic());
                for (String recipient : recipients) {
                    Account account = accounts.get(bareName(com.vellemex.ghostapp.common.Utils.removeContactSource(recipient)));
                    if (account == null) {
                        throw new KryptosException(ErrorCode.kUsernameNotExist);
                    }
                    keys.put(account.name, account.chatKeys.getPublic());
                }
            }
            ByteArrayOutputStream envelope = new ByteArrayOutputStream();
            DataOutputStream env = new DataOutputStream(envelope);
            env.writeUTF(session.account.name);
            env.writeInt(keys.size());
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            for (Map.Entry<String, PublicKey> entry : keys.entrySet()) {
                rsa.init(Cipher.ENCRYPT_MODE, entry.getValue());
                env.writeUTF(entry.getKey());
                writeBytes(env, rsa.doFinal(key));
            }
            writeBytes(env, seal(key, content.toByteArray()));
            byte[] signed = envelope.toByteArray();
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(session.account.chatKeys.getPrivate());
            signature.update(signed);
            env.flush();
            writeBytes(env, signature.sign());
            return Base64.getEncoder().encodeToString(envelope.toByteArray());
        } catch (IOException | GeneralSecurityException e) {
            throw new KryptosException(ErrorCode.kCryptoError);
        }
    }

    /**
     * Opens a sealed message for the session's account: the signature must be the claimed
     * sender's (kVerificationError otherwise) and the key must have been sealed for this account.
     */
    static ChatMessage decryptChatMessage(Session session, String encrypted, String fromUsername) throws KryptosException {
        try {
            byte[] envelope = Base64.getDecoder().decode(encrypted);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(envelope));
            String sender = in.readUTF();
            byte[] sealedKey = null;
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                byte[] wrapped = readBytes(in);
                if (name.equals(session.account.name)) {
                    sealedKey = wrapped;
                }
            }
            byte[] sealed = readBytes(in);
            int signedLength = envelope.length - in.available();
            byte[] signatureBytes = readBytes(in);
            PublicKey senderKey;
            PrivateKey myKey;
            synchronized (Backend.class) {
                Account claimed = accounts.get(bareName(fromUsername));
                if (claimed == null || !claimed.name.equals(sender)) {
                    throw new KryptosException(ErrorCode.kVerificationError);
                }
                senderKey = claimed.chatKeys.getPublic();
                myKey = session.account.chatKeys.getPrivate();
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(senderKey);
            signature.update(envelope, 0, signedLength);
            if (!signature.verify(signatureBytes)) {
                throw new KryptosException(ErrorCode.kVerificationError);
            }
            if (sealedKey == null) {
                throw new KryptosException(ErrorCode.kCryptoError);
            }
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, myKey);
            DataInputStream content = new DataInputStream(new ByteArrayInputStream(open(rsa.doFinal(sealedKey), sealed)));
            ChatMessage message = new ChatMessage(new String(readBytes(content)), (int) content.readLong(), 0);
            message.timestamp = content.readLong();
            message.attachment = readAttachment(content);
            message.thumbnail = readAttachment(content);
            return message;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new KryptosException(ErrorCode.kCryptoError);
        }
    }

    private static void writeAttachment(DataOutputStream out, AttachmentMetaInfo attachment) throws IOException {
        out.writeBoolean(attachment != null);
        if (attachment != null) {
            out.writeUTF(attachment.uuid);
            out.writeUTF(attachment.name);
            out.writeUTF(attachment.mimeType == null ? "" : attachment.mimeType);
            out.writeLong(attachment.size);
            writeBytes(out, attachment.hmacSignature);
            writeBytes(out, attachment.encryptionKey);
        }
    }

    private static AttachmentMetaInfo readAttachment(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        AttachmentMetaInfo attachment = new AttachmentMetaInfo();
        attachment.uuid = in.readUTF();
        attachment.name = in.readUTF();
        attachment.mimeType = in.readUTF();
        attachment.size = in.readLong();
        attachment.hmacSignature = readBytes(in);
        attachment.encryptionKey = readBytes(in);
        return attachment;
    }

    static synchronized String chatPassword(Session session) {
        return session.account.chatPassword;
    }

    // CRYPTO AND FILES

    /** AES-GCM with a new nonce in front of the result. */
    static byte[] seal(byte[] key, byte[] plain) throws KryptosException {
        try {
            byte[] nonce = random(12);
            byte[] sealed = aes(Cipher.ENCRYPT_MODE, key, nonce, plain);
            byte[] result = Arrays.copyOf(nonce, nonce.length + sealed.length);
            System.arraycopy(sealed, 0, result, nonce.length, sealed.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new KryptosException(ErrorCode.kCryptoError);
        }
    }

    static byte[] open(byte[] key, byte[] sealed) throws KryptosException {
        try {
            return aes(Cipher.DECRYPT_MODE, key, Arrays.copyOf(sealed, 12), Arrays.copyOfRange(sealed, 12, sealed.length));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new KryptosException(ErrorCode.kCryptoError);
        }
    }

    private static byte[] aes(int mode, byte[] key, byte[] nonce, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return cipher.doFinal(data);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** Server ids: 32 hex digits, so with no '-' at index 8 (AttachmentMetaInfo.isSent). */
    static String newUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", b));
        }
        return builder.toString();
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    private static byte[] read(File file) throws KryptosException {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new KryptosException(ErrorCode.kFileError);
        }
    }

    private static void write(File file, byte[] data) throws KryptosException {
        try {
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw new KryptosException(ErrorCode.kFileError);
        }
    }
}
