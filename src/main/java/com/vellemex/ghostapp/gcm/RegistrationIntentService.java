/*
 * Fetches a GCM registration token on the IntentService worker thread and saves it in
 * ApplicationPreferences. The sender ID depends on the build type: release builds use SENDER_ID
 * and other builds use SENDER_ID_STAGING. Any failure during the fetch is only logged, so the
 * stored token stays as it was and nothing here schedules a retry.
 */
package com.vellemex.ghostapp.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.vellemex.ghostapp.GhostMailApplication;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String SENDER_ID_STAGING = "YOUR_GCM_SENDER_ID_STAGING";

    private static final String LOG_TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        // The name passed to IntentService becomes the name of its worker thread.
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ApplicationPreferences preferences = ApplicationPreferences.getInstance(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);

            String senderId = GhostMailApplication.IS_RELEASE ? SENDER_ID : SENDER_ID_STAGING;
            String token = instanceID.getToken(senderId,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            preferences.setToken(token);
        } catch (Exception e) {
            Kryptos.logd(LOG_TAG, "Failed to complete token refresh", e);
        }
    }
}
