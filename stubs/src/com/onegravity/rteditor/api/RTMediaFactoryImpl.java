/* Stand-in for the RTEditor library's RTMediaFactoryImpl; the app puts no media into the editor. */
package com.onegravity.rteditor.api;

import android.content.Context;

public class RTMediaFactoryImpl {
    public RTMediaFactoryImpl(Context context, boolean externalStorage) {
    }
}
