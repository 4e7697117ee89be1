/* Stand-in for the RTEditor library's link span. */
package com.onegravity.rteditor.spans;

import android.text.style.URLSpan;

public class LinkSpan extends URLSpan {
    public LinkSpan(String url) {
        super(url);
    }
}
