package com.vellemex.ghostapp.sdk.callbacks;

public interface SessionExpiredCallback {
    void onSessionExpired();
}
