package com.vellemex.ghostapp.email;

/**
 * Told on the UI thread when a mail attachment could not be uploaded.
 */
public interface AttachmentUploadCallback {
    void onAttachmentUploadFailure();
}
