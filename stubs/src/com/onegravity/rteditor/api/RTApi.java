/* Stand-in for the RTEditor library's RTApi: holds what the editor is built with. */
package com.onegravity.rteditor.api;

import android.content.Context;

public class RTApi {
    public RTApi(Context context, RTProxyImpl rtProxy, RTMediaFactoryImpl rtMediaFactory) {
    }
}
