/* Stand-in for the RTEditor library's RTProxyImpl: the activity the editor works in. */
package com.onegravity.rteditor.api;

import android.app.Activity;

public class RTProxyImpl {
    public RTProxyImpl(Activity activity) {
    }
}
