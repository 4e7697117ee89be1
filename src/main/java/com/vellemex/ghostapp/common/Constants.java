/*
 * Shared string and size constants, plus getAlphabet, which picks a shorter contacts index
 * alphabet in landscape on screens no larger than the large size class.
 */
package com.vellemex.ghostapp.common;

import android.content.res.Configuration;

public class Constants {

    public static final String HTML_EMAIL_LINK = "mailto:";

    public static final String CONTACTS_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
    public static final String CONTACTS_ALPHABET_SHORT = "ACEGIKMOQSUWY#";

    public static String getAlphabet(Configuration config) {
        // Every second letter from A plus '#' gives 14 characters instead of 27, for size classes
        // up to large in landscape.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_LARGE
                && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return CONTACTS_ALPHABET_SHORT;
        } else {
            return CONTACTS_ALPHABET;
        }
    }

    public static final String SOUND_FILE_EXTENSION = ".m4a";

    public static final int MAX_AVATAR_SIDE_SIZE = 320;
}
