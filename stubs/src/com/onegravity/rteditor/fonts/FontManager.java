/* Stand-in for the RTEditor library's FontManager: lists the fonts under the app's assets/fonts. */
package com.onegravity.rteditor.fonts;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

public class FontManager {
    public static SortedSet<String> getFonts(Context context) {
        SortedSet<String> fonts = new TreeSet<>();
        try {
            fonts.addAll(Arrays.asList(context.getAssets().list("fonts")));
        } catch (IOException e) {
            // no fonts
        }
        return fonts;
    }
}
