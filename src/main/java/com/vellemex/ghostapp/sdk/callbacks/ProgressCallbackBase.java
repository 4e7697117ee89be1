/*
 * Ties each callback object to a native handle obtained in the constructor; subclasses supply the
 * progress method, and callers release the handle with free.
 */
package com.vellemex.ghostapp.sdk.callbacks;

public abstract class ProgressCallbackBase implements ProgressCallback {
    private int nativeInstance = 0;

    public ProgressCallbackBase() {
        nativeInstance = init();
    }

    public int getInstance() {
        return nativeInstance;
    }

    public void free() {
        // Zero marks a handle that is already released, so repeated free calls do nothing.
        if (nativeInstance != 0) {
            free(nativeInstance);
            nativeInstance = 0;
        }
    }

    private native int init();
    private native void free(int instance);

    @Override
    public abstract boolean onAttachmentLoadCallback(int current, int total);
}
