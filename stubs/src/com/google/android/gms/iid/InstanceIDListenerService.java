/*
 * Stand-in for GCM's InstanceIDListenerService (a push service is not rebuilt here): the service
 * the system starts when tokens must be renewed: the old tokens are dropped and onTokenRefresh is
 * called, so the next getToken hands out a new one.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getSharedPreferences("instance_id", MODE_PRIVATE).edit().clear().commit();
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
