/*
 * Declares one callback that receives a byte buffer, length and offset, returning a boolean.
 */
package com.vellemex.ghostapp.sdk.callbacks;

public interface AttachmentDownloadCallback {
    boolean onAttachmentDownloadCallback(byte[] data,int length,int offset);
}
