package com.vellemex.ghostapp.sdk;

import android.os.Looper;

import java.io.File;

/**
 * Checks and helpers shared by the SDK wrappers.
 */
public class Common {
    /**
     * Network calls block, so the wrappers refuse to run them on the UI thread.
     */
    public static void throwIfUIThread() throws GhostmailException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new GhostmailException("This call must not be made on the UI thread.");
        }
    }

    public static String getMimeType(File file) {
        return com.ipaulpro.afilechooser.utils.FileUtils.getMimeType(file);
    }
}
