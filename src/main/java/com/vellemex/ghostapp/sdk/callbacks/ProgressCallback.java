/*
 * Package-private callback that reports a current and total count, returning a boolean.
 */
package com.vellemex.ghostapp.sdk.callbacks;

interface ProgressCallback {
    boolean onAttachmentLoadCallback(int current, int total);
}
