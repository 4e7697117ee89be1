/*
 * Keeps the account settings held on the server in step with the local ApplicationPreferences.
 * loadSettingsSync fetches the settings from the client session, copies each field into the
 * preferences (hours and seconds become milliseconds) and decrypts the mail signature.
 * saveSettings takes a Settings built from the preferences, carries over the encrypted signature
 * fields of the current settings, and sends it only when it differs or the signature was replaced.
 * Loading, saving and setSignature all lock on this instance, so settings, mailSignature and the
 * change flag move together. Saving needs a successful load first: with settings still null the
 * save ends in the logged catch and sends nothing.
 */
package com.vellemex.ghostapp.controllers;

import android.content.Context;
import android.os.AsyncTask;

import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.sdk.ClientSession;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;
import com.vellemex.ghostapp.sdk.MailSignature;
import com.vellemex.ghostapp.sdk.Settings;

import java.util.concurrent.TimeUnit;

public class SettingsManager {
    private static final String LOG_TAG = SettingsManager.class.getSimpleName();
    /**
     * Last settings loaded from or accepted by the server; null until loadSettingsSync succeeds.
     */
    private Settings settings = null;
    /**
     * Decrypted signature, from the last load or the last setSignature call.
     */
    private MailSignature mailSignature = null;
    /**
     * Set by setSignature so that a save goes to the server even when the other settings are
     * equal; cleared only after a successful send.
     */
    private boolean isMailSignatureChanged = false;

    private ApplicationPreferences localPreferences = null;


    public SettingsManager(Context context){
        localPreferences = ApplicationPreferences.getInstance(context);
    }

    /**
     * Any failure, including in the session lookup, is only logged, so callers never see the
     * declared exception; preference fields written before the failure stay written.
     */
    public void loadSettingsSync() throws KryptosException {
        try {
            Settings newSettings = ApplicationController.getInstance().getClient().getClientSession().getSettings();
            synchronized (this){
                settings = newSettings;
                localPreferences.setTimeZone(settings.timeZone);
                localPreferences.setAutoAddContactEnabled(settings.autoAddContacts);
                localPreferences.setAlternativeEmail(settings.alternativeEmail);
                localPreferences.setSignatureEnabled(settings.signatureEnabled);
                localPreferences.setDisplayName(settings.displayName);
                localPreferences.setAlternativeEmailAlertEnabled(settings.notifyOnReceive);
                localPreferences.setTfaEnabled(settings.tfaEnabled);
                localPreferences.setReceiveNewslettersEnabled(settings.newsletterEnabled);
                // For example 24 hours are stored as 86,400,000 ms.
                localPreferences.setMailAutodestructTime(TimeUnit.HOURS.toMillis(settings.mailDefaultAutodestructHours));
                // For example 300 seconds are stored as 300,000 ms.
                localPreferences.setChatAutodestructTime(TimeUnit.SECONDS.toMillis(settings.chatDefaultAutodestructSeconds));
                mailSignature = ApplicationController.getInstance().getClient().getClientSession().decryptMailSignature(settings);
            }
        }
        catch (Exception ex){
            Kryptos.loge(LOG_TAG, "Cannot load settings", ex);
        }
    }

    /**
     * Runs the read from preferences and the save on an AsyncTask background thread; errors are
     * only logged and nothing is reported back to the caller.
     */
    public void saveSettingAsync(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    saveSettings(createSettingsFromTheApplicationPreferences());
                } catch (GhostmailException | KryptosException e) {
                    Kryptos.loge(LOG_TAG, e.getMessage(), e);
                }
                return null;
            }
        }.execute();

    }

    public void saveSettings(Settings newSettings) throws GhostmailException, KryptosException {
        {
            try {
                ClientSession clientSession = ApplicationController.getInstance().getClient().getClientSession();
                // Use a lock: the signature may be encrypted while the settings are being changed
                synchronized (this) {
                    // A Settings built from preferences has no signature data, so the current
                    // encrypted values are copied in before the comparison and the send.
                    newSettings.encryptedSignature = settings.encryptedSignature;
                    newSettings.signatureIv = settings.signatureIv;
                    newSettings.signatureKey = settings.signatureKey;
                    newSettings.signatureOfSignature = settings.signatureOfSignature;
                    // Check if settings are different then the current one to don't save if it's not needed
                    if ((!newSettings.equals(settings) || isMailSignatureChanged) && clientSession != null) {
                        // Encrypt the settings signature
                        clientSession.encryptMailSignature(mailSignature, newSettings);
                        // Save the settings
                        clientSession.setSettings(newSettings, localPreferences.getCachedPasswordHash());
                        // Reached only if setSettings returned; if it throws, the flag stays set
                        // and settings keeps the old value, so a later save tries again.
                        isMailSignatureChanged = false;
                        settings = newSettings;
                    }
                }
            } catch (GhostmailException e) {
                // Ghostmail and Kryptos errors go to the caller; any other exception is logged and
                // swallowed.
                throw e;
            } catch (KryptosException e){
                throw e;
            }catch (Exception ex) {
                Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Uses the same lock as loading and saving, so a save never sees the new signature without the
     * flag.
     */
    public synchronized void setSignature(MailSignature signature){
        mailSignature = signature;
        isMailSignatureChanged =true;
    }

    public MailSignature getSignature(){
        return mailSignature;
    }

    /**
     * Prepare new settings object with the values from the Application preferences.
     * NOTE: Signature cannot be set here from the Application preferences! Is stored encrypted with the
     *      server only!
     */
    public Settings createSettingsFromTheApplicationPreferences(){
        {
            // The signature fields stay unset here; saveSettings fills them from the current
            // settings.
            Settings newSettings = new Settings();
            newSettings.timeZone = localPreferences.getTimeZone();
            newSettings.autoAddContacts = localPreferences.isAutoAddContactEnabled();
            newSettings.alternativeEmail = localPreferences.getAlternativeEmail();
            newSettings.signatureEnabled = localPreferences.isSignatureEnabled();
            newSettings.displayName = localPreferences.getDisplayName();
            newSettings.notifyOnReceive = localPreferences.isAlternativeEmailAlertEnabled();
            newSettings.tfaEnabled = localPreferences.isTfaEnabled();
            newSettings.newsletterEnabled = localPreferences.isReceiveNewslettersEnabled();
            // toHours truncates: 5,400,000 ms (90 minutes) gives 1 hour, so minutes below a full
            // hour are lost.
            newSettings.mailDefaultAutodestructHours = (int)TimeUnit.MILLISECONDS.toHours(localPreferences.getMailAutodestructTime());
            newSettings.chatDefaultAutodestructSeconds = (int)TimeUnit.MILLISECONDS.toSeconds(localPreferences.getChatAutodestructTime());
            return newSettings;
        }
    }
}
