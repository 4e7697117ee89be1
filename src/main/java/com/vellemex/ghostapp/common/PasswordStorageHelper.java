package com.vellemex.ghostapp.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Keeps secret values, such as the password hash, in the app's private storage.
 */
public class PasswordStorageHelper {
    private static final String STORAGE_FILE = "ghostmail.secure";

    private final SharedPreferences storage;

    public PasswordStorageHelper(Context context) {
        storage = context.getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE);
    }

    public void setData(String key, byte[] data) {
        storage.edit().putString(key, Base64.encodeToString(data, Base64.NO_WRAP)).commit();
    }

    /**
     * @return the stored value, or null when there is none
     */
    public byte[] getData(String key) {
        String value = storage.getString(key, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    public void remove(String key) {
        storage.edit().remove(key).commit();
    }
}
