/*
 * Stand-in for the native part of com.vellemex.ghostapp.sdk.callbacks.ProgressCallbackBase (a
 * Robolectric shadow): the handle under which Backend finds the callback to report to.
 */
package com.vellemex.ghostapp.host;

import com.vellemex.ghostapp.sdk.callbacks.ProgressCallbackBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ProgressCallbackBase.class)
public class ShadowProgressCallbackBase {
    @RealObject
    private ProgressCallbackBase callback;

    @Implementation
    protected int init() {
        return Backend.register(callback);
    }

    @Implementation
    protected void free(int instance) {
        Backend.free(instance);
    }
}
