/* Stand-in for the GCM client (a push service is not rebuilt here): the token scope name. */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
