/*
 * Reacts to a refresh of the Google Play services instance ID token by starting
 * RegistrationIntentService, which fetches and stores the new token.
 */
package com.vellemex.ghostapp.gcm;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class CustomInstanceIDListenerService extends InstanceIDListenerService {

    private static final String LOG_TAG = CustomInstanceIDListenerService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        Log.d(LOG_TAG, "onTokenRefresh()");
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
