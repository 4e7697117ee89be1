/*
 * Singleton wrapper over SharedPreferences with two layers. A shared file named PREFERENCES_FILE
 * holds cross-user values: first-launch flag, token, last username, save-credentials flag and last
 * mail notification id. Per-user settings go to a file whose name is the last username followed by
 * PREFERENCES_FILE. The constructor sets that file name from the stored username, and
 * saveCredentials or setLastUsername replace it, so per-user getters and setters act on whichever
 * account was set last. The password hash goes through a lazily created PasswordStorageHelper and
 * is mirrored in memory, and every write uses commit, which writes synchronously.
 */
package com.vellemex.ghostapp.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.RingtoneManager;
import android.net.Uri;

import com.vellemex.ghostapp.R;

import java.util.Date;

public class ApplicationPreferences {

    private static final String FIRST_LAUNCH_FLAG = "ghostmail.first_launch";
    private static final String LAST_MAIL_NOTIFICATION_ID = "ghostmail.last_mail_notification_id";
    private static final String LAST_USERNAME = "ghostmail.last_username";
    private static final String LAST_TOKEN = "ghostmail.last_token";
    private static final String LAST_PASSWORD_HASH = "ghostmail.last_password_hash";
    private static final String SAVE_CREDENTIALS = "ghostmail.save_credentials";
    private static final String NOTIFICATION_ALT_MAIL_ALERT_ENABLED = "ghostmail.notification_altmail_alert_enabled";
    private static final String NOTIFICATION_CHAT_SHOW_NOTIFICATION = "ghostmail.notification_chat_show_notification";
    private static final String NOTIFICATION_CHAT_VIBRATION_ENABLED = "ghostmail.notification_chat_vibration_enabled";
    private static final String NOTIFICATION_CHAT_SOUND = "ghostmail.notification_chat_sound";
    private static final String NOTIFICATION_EMAIL_SHOW_NOTIFICATION = "ghostmail.notification_email_show_notification";
    private static final String NOTIFICATION_EMAIL_VIBRATION_ENABLED = "ghostmail.notification_email_vibration_enabled";
    private static final String NOTIFICATION_EMAIL_SOUND = "ghostmail.notification_email_sound";
    private static final String NOTIFICATION_CALL_VIBRATION_ENABLED = "ghostmail.notification_call_vibration_enabled";
    private static final String NOTIFICATION_CALL_SOUND = "ghostmail.notification_call_sound";
    private static final String CHAT_STATUS = "ghostmail.chat.status";
    /**
     * Unlike the other keys this one has no ghostmail prefix, so it must be kept exactly as is or
     * stored dates will no longer be found.
     */
    private static final String CHAT_LAST_HISTORY_UPDATE_DATE = "chat.last.history.update.date";

    /**
     * Serves both as the cross-user file name and as the suffix of every per-user file name; for
     * example, username bob gives the file name bob followed by this string.
     */
    public static final String PREFERENCES_FILE = "ghostmail.prefrerences";

    private static final String WEB_CHAT_DEFAULT_AUTODESTRUCT_TIME = "ghostmail.web.chatDefaultAutodestructTime";
    private static final String WEB_MAIL_DEFAULT_AUTODESTRUCT_TIME = "ghostmail.web.mailDefaultAutodestructTime";
    private static final String WEB_TFA_ENABLED = "ghostmail.web.tfaEnabled";
    private static final String WEB_TIME_ZONE = "ghostmail.web.timeZone";
    private static final String WEB_AUTO_ADD_CONTACTS = "ghostmail.web.autoAddContacts";
    private static final String WEB_SIGNATURE_ENABLED = "ghostmail.web.signatureEnabled";
    private static final String WEB_ALTERNATIVE_EMAIL = "ghostmail.web.alternativeEmail";
    private static final String WEB_DISPLAY_NAME = "ghostmail.web.displayName";
    private static final String WEB_RECEIVE_NEWSLETTERS_ENABLED = "ghostmail.web.receiveNewsletters";

    private static ApplicationPreferences instance = null;
    /**
     * The context from the first getInstance call; contexts passed in later calls are ignored.
     */
    private Context context = null;
    /**
     * Stays null until a username is known; all per-user reads and writes use it as their file
     * name.
     */
    private String userPreferencesFile = null;

    private PasswordStorageHelper passwordHelper = null;
    /**
     * In-memory copy of the last hash saved or read; clearSavedPassword resets it to null.
     */
    private byte[] passwordHashCache = null;

    /**
     * Package-private callback with a single no-argument notification for settings changes.
     */
    interface SettingsChangedListener {

        void onSettingsChanged();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized ApplicationPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationPreferences(context);
        }
        return instance;
    }

    /**
     * Created on first use and synchronized, so only one helper is built even if several threads
     * ask at once.
     */
    private synchronized PasswordStorageHelper getPasswordHelper() {
        if (passwordHelper == null) {
            passwordHelper = new PasswordStorageHelper(context);
        }
        return passwordHelper;
    }

    /**
     * Reads the last username from the shared file, so per-user settings point at that account
     * right after startup. With no stored name the getter returns the empty string and
     * userPreferencesFile stays null.
     */
    private ApplicationPreferences(Context context) {
        this.context = context;
        String lastUserName = getLastUsername();
        if (!lastUserName.isEmpty()) {
            userPreferencesFile = lastUserName + PREFERENCES_FILE;
        }
    }

    /**
     * The four set*Value helpers write one key into the current per-user file and commit
     * synchronously; they rely on userPreferencesFile having been set by the constructor,
     * saveCredentials or setLastUsername.
     */
    void setLongValue(String key, long value) {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    void setIntValue(String key, int value) {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();

    }

    void setBooleanValue(String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    void setStringValue(String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    // cross-user settings

    public void setFirstLaunchFlag(boolean firstLaunch) {
        // The cross-user methods from here to clearSavedPassword use the shared PREFERENCES_FILE
        // instead of the per-user file, so their values are the same whichever account is active.
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(FIRST_LAUNCH_FLAG, firstLaunch);
        editor.commit();
    }

    public void setToken(String token) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(LAST_TOKEN, token);
        editor.commit();
    }

    public String getToken() {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no token was ever stored.
        String token = sp.getString(LAST_TOKEN, "");
        return token;
    }

    public boolean isFirstLaunch() {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install counts as a first launch until
        // setFirstLaunchFlag(false) is called.
        boolean firstLaunchFlag = sp.getBoolean(FIRST_LAUNCH_FLAG, true);
        return firstLaunchFlag;
    }

    public int getLastMailNotificationId() {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Defaults to 0 when nothing has been stored yet.
        int lastMailNotificationId = sp.getInt(LAST_MAIL_NOTIFICATION_ID, 0);
        return lastMailNotificationId;
    }

    public void setLastMailNotificationId(int mailNotificationId) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt(LAST_MAIL_NOTIFICATION_ID, mailNotificationId);
        editor.commit();
    }

    /**
     * Records the username and switches the per-user file to that user, then stores or deletes the
     * hash in PasswordStorageHelper according to the flag. The shared-file edits are committed
     * last, after the helper call.
     */
    public void saveCredentials(String username, byte[] passwordHash, boolean isSaveCredentialsEnabled) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(LAST_USERNAME, username);
        // Switched in memory at once, before the commit below, so per-user calls made right
        // afterwards already target the new user.
        userPreferencesFile = username + PREFERENCES_FILE;
        editor.putBoolean(SAVE_CREDENTIALS, isSaveCredentialsEnabled);

        if (isSaveCredentialsEnabled) {
            getPasswordHelper().setData(LAST_PASSWORD_HASH, passwordHash);
        } else {
            getPasswordHelper().remove(LAST_PASSWORD_HASH);
        }
        // The hash is cached even when saving is disabled, so getCachedPasswordHash still returns
        // it for the current session although storage no longer holds it.
        passwordHashCache = passwordHash;
        editor.commit();
    }

    public String getLastUsername() {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String lastUsername = sp.getString(LAST_USERNAME, "");
        return lastUsername;
    }

    public String getLastUserEmail() {
        // The username with Utils.getDomainSuffix() appended; with no stored username the result
        // is the suffix alone.
        return getLastUsername() + Utils.getDomainSuffix();
    }

    /**
     * Same username and file switch as saveCredentials, but it leaves the password hash and the
     * save flag untouched.
     */
    public void setLastUsername(String username) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(LAST_USERNAME, username);
        userPreferencesFile = username + PREFERENCES_FILE;
        editor.commit();
    }

    /**
     * Reads the helper on every call and overwrites the cache with the result, so the cache then
     * matches storage.
     */
    public byte[] getPasswordHash() {
        passwordHashCache = getPasswordHelper().getData(LAST_PASSWORD_HASH);
        return passwordHashCache;
    }

    /**
     * No storage access; this is null until saveCredentials or getPasswordHash has run, and again
     * after clearSavedPassword.
     */
    public byte[] getCachedPasswordHash() {
        return passwordHashCache;
    }

    public boolean isSaveCredentialsEnabled() {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Defaults to true, so saving is on until saveCredentials stores false.
        boolean isSaveCredentialsEnabled = sp.getBoolean(SAVE_CREDENTIALS, true);
        return isSaveCredentialsEnabled;
    }

    /**
     * Clears both the in-memory copy and the stored hash, so neither getter returns the old value
     * afterwards.
     */
    public void clearSavedPassword() {
        passwordHashCache = null;
        getPasswordHelper().remove(LAST_PASSWORD_HASH);
    }

    /*
     * Notifications
     */
    public boolean isAlternativeEmailAlertEnabled() {
        // The notification getters read the per-user file and, for every switch in this group,
        // default to true when the user never set a value.
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        boolean enabled = sp.getBoolean(NOTIFICATION_ALT_MAIL_ALERT_ENABLED, true);
        return enabled;
    }

    public void setAlternativeEmailAlertEnabled(boolean isEnabled) {
        setBooleanValue(NOTIFICATION_ALT_MAIL_ALERT_ENABLED, isEnabled);
    }

    public boolean isChatShowNotificationEnabled() {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        boolean enabled = sp.getBoolean(NOTIFICATION_CHAT_SHOW_NOTIFICATION, true);
        return enabled;
    }

    public void setChatShowNotificationEnabled(boolean isEnabled) {
        setBooleanValue(NOTIFICATION_CHAT_SHOW_NOTIFICATION, isEnabled);
    }

    public boolean isChatVibrationEnabled() {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        boolean enabled = sp.getBoolean(NOTIFICATION_CHAT_VIBRATION_ENABLED, true);
        return enabled;
    }

    public void setChatVibrationEnabled(boolean isEnabled) {
        setBooleanValue(NOTIFICATION_CHAT_VIBRATION_ENABLED, isEnabled);
    }

    /**
     * Three cases: a missing key gives the system default notification sound, a stored empty
     * string gives null, and any other string is parsed as a Uri.
     */
    public Uri getChatSoundUri() {

        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        String notificationSoundUri = sp.getString(NOTIFICATION_CHAT_SOUND,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());

        if (notificationSoundUri.equals("")) {
            return null;
        } else {
            return Uri.parse(notificationSoundUri);
        }
    }

    public void setChatSoundUri(Uri soundUri) {
        // Null is stored as an empty string so the getter can tell "explicitly none" (returns
        // null) apart from "never set" (returns the default sound).
        setStringValue(NOTIFICATION_CHAT_SOUND, soundUri != null ? soundUri.toString() : "");
    }

    public boolean isEmailShowNotificationEnabled() {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        boolean enabled = sp.getBoolean(NOTIFICATION_EMAIL_SHOW_NOTIFICATION, true);
        return enabled;
    }

    public void setEmailShowNotificationEnabled(boolean isEnabled) {
        setBooleanValue(NOTIFICATION_EMAIL_SHOW_NOTIFICATION, isEnabled);
    }

    public boolean isEmailVibrationEnabled() {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        boolean enabled = sp.getBoolean(NOTIFICATION_EMAIL_VIBRATION_ENABLED, true);
        return enabled;
    }

    public void setEmailVibrationEnabled(boolean isEnabled) {
        setBooleanValue(NOTIFICATION_EMAIL_VIBRATION_ENABLED, isEnabled);
    }

    public Uri getEmailSoundUri() {

        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        String notificationSoundUri = sp.getString(NOTIFICATION_EMAIL_SOUND,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());

        if (notificationSoundUri.equals("")) {
            return null;
        } else {
            return Uri.parse(notificationSoundUri);
        }
    }

    public void setEmailSoundUri(Uri soundUri) {
        setStringValue(NOTIFICATION_EMAIL_SOUND, soundUri != null ? soundUri.toString() : "");
    }

    public boolean isCallVibrationEnabled() {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        boolean enabled = sp.getBoolean(NOTIFICATION_CALL_VIBRATION_ENABLED, true);
        return enabled;
    }

    public void setCallVibrationEnabled(boolean isEnabled) {
        setBooleanValue(NOTIFICATION_CALL_VIBRATION_ENABLED, isEnabled);
    }

    public Uri getCallSoundUri() {

        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        // The default here is the system ringtone, not the notification sound used for chat and
        // email.
        String notificationSoundUri = sp.getString(NOTIFICATION_CALL_SOUND,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());

        if (notificationSoundUri.equals("")) {
            return null;
        } else {
            return Uri.parse(notificationSoundUri);
        }
    }

    public void setCallSoundUri(Uri soundUri) {
        // Same null-to-empty mapping as setChatSoundUri, so a null sound survives a round trip as
        // null.
        setStringValue(NOTIFICATION_CALL_SOUND, soundUri != null ? soundUri.toString() : "");
    }

    public void setChatAutodestructTime(long chatAutodestructMilliseconds) {
        // The value is stored exactly as given; the getter returns 0 when nothing was ever stored.
        setLongValue(WEB_CHAT_DEFAULT_AUTODESTRUCT_TIME, chatAutodestructMilliseconds);
    }

    public long getChatAutodestructTime() {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        long chatAutodestructTime = sp.getLong(WEB_CHAT_DEFAULT_AUTODESTRUCT_TIME, 0);
        return chatAutodestructTime;
    }

    public void setMailAutodestructTime(long mailAutodestructMilliseconds) {
        setLongValue(WEB_MAIL_DEFAULT_AUTODESTRUCT_TIME, mailAutodestructMilliseconds);
    }

    public long getMailAutodestructTime() {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        long mailAutodestructTime = sp.getLong(WEB_MAIL_DEFAULT_AUTODESTRUCT_TIME, 0);
        return mailAutodestructTime;
    }

    public boolean isTfaEnabled() {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        // The web-account switches default to false here and for auto-add contacts and signature;
        // newsletters below default to true.
        boolean enabled = sp.getBoolean(WEB_TFA_ENABLED, false);
        return enabled;
    }

    public void setTfaEnabled(boolean enabled) {
        setBooleanValue(WEB_TFA_ENABLED, enabled);
    }

    public void setTimeZone(String timezone) {
        setStringValue(WEB_TIME_ZONE, timezone);
    }

    public String getTimeZone() {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        // Returns an empty string when no time zone has been stored.
        String timezone = sp.getString(WEB_TIME_ZONE, "");
        return timezone;
    }

    public boolean isAutoAddContactEnabled() {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        boolean enabled = sp.getBoolean(WEB_AUTO_ADD_CONTACTS, false);
        return enabled;
    }

    public void setAutoAddContactEnabled(boolean enabled) {
        setBooleanValue(WEB_AUTO_ADD_CONTACTS, enabled);
    }

    public boolean isSignatureEnabled() {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        boolean enabled = sp.getBoolean(WEB_SIGNATURE_ENABLED, false);
        return enabled;
    }

    public void setSignatureEnabled(boolean enabled) {
        setBooleanValue(WEB_SIGNATURE_ENABLED, enabled);
    }

    public String getAlternativeEmail() {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        String alternativeEmail = sp.getString(WEB_ALTERNATIVE_EMAIL, "");
        return alternativeEmail;
    }

    public void setAlternativeEmail(String alternativeEmail) {
        setStringValue(WEB_ALTERNATIVE_EMAIL, alternativeEmail);
    }

    public String getDisplayName() {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        String displayName = sp.getString(WEB_DISPLAY_NAME, "");
        return displayName;
    }

    public void setDisplayName(String displayName) {
        setStringValue(WEB_DISPLAY_NAME, displayName);
    }

    public String getStatus() {

        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        // The fallback is read from a string resource at call time, so an unset status follows the
        // current resource configuration.
        String status = sp.getString(CHAT_STATUS, context.getString(R.string.default_chat_status_i_am_online));
        return status;
    }

    public void setStatus(String status) {
        setStringValue(CHAT_STATUS, status);
    }

    public boolean isReceiveNewslettersEnabled() {
        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        boolean enabled = sp.getBoolean(WEB_RECEIVE_NEWSLETTERS_ENABLED, true);
        return enabled;
    }

    public void setReceiveNewslettersEnabled(boolean isEnabled) {
        setBooleanValue(WEB_RECEIVE_NEWSLETTERS_ENABLED, isEnabled);
    }

    public Date getLastChatHistoryUpdateDate() {

        SharedPreferences sp = context.getSharedPreferences(userPreferencesFile, Context.MODE_PRIVATE);
        long lastMessageTime = sp.getLong(CHAT_LAST_HISTORY_UPDATE_DATE, 0);
        // Stored as epoch milliseconds, with 0 (never set) mapped to null; a date of exactly 0 ms
        // would therefore also read back as null.
        return lastMessageTime == 0 ? null : new Date(lastMessageTime);
    }

    public void setLastChatHistoryUpdateDate(Date date) {
        // The date must not be null, since getTime is called on it directly.
        setLongValue(CHAT_LAST_HISTORY_UPDATE_DATE, date.getTime());
    }
}
