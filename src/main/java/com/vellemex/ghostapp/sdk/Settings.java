/*
 * Holds account settings as public fields. The strings start as "", while the four signature byte
 * arrays start null. equals compares two settings objects field by field.
 */
package com.vellemex.ghostapp.sdk;

import java.util.Arrays;

public class Settings {
    public String timeZone = "";
    public boolean autoAddContacts = false;
    public String alternativeEmail = "";
    public boolean signatureEnabled = false;

    public byte[] signatureOfSignature;
    public byte[] signatureIv;
    public byte[] signatureKey;
    public byte[] encryptedSignature;
    public String displayName = "";
    public boolean unsecureInboundMailEnabled = false;
    public boolean notifyOnReceive = false;
    public boolean newsletterEnabled = false;
    public boolean tfaEnabled = false;

    public int mailDefaultAutodestructHours = 0;
    public int chatDefaultAutodestructSeconds = 0;

    /**
     * Compares every field: strings with equals, booleans and ints by value, and byte arrays with
     * Arrays.equals. Arrays.equals compares contents, treats two null arrays as equal and treats a
     * null and a non-null array as different. A null or non-Settings argument returns false.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Settings) {
            Settings settings = (Settings)o;
            return settings.timeZone.equals(timeZone) &&
                    autoAddContacts == settings.autoAddContacts &&
                    alternativeEmail.equals(settings.alternativeEmail) &&
                    signatureEnabled == settings.signatureEnabled &&
                    displayName.equals(settings.displayName) &&
                    notifyOnReceive == settings.notifyOnReceive &&
                    newsletterEnabled == settings.newsletterEnabled &&
                    unsecureInboundMailEnabled == settings.unsecureInboundMailEnabled &&
                    tfaEnabled == settings.tfaEnabled &&
                    mailDefaultAutodestructHours == settings.mailDefaultAutodestructHours &&
                    chatDefaultAutodestructSeconds == settings.chatDefaultAutodestructSeconds &&
                    Arrays.equals(signatureOfSignature, settings.signatureOfSignature) &&
                    Arrays.equals(signatureIv, settings.signatureIv) &&
                    Arrays.equals(signatureKey, settings.signatureKey) &&
                    Arrays.equals(encryptedSignature, settings.encryptedSignature);
        }
        else
            return false;
    }
}
