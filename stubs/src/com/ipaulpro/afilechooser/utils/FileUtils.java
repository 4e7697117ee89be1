/*
 * Stand-in for aFileChooser's FileUtils: the get-content intent for picking a file, the file
 * behind a file or content Uri, and the mime type from a file's extension.
 */
package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileUtils {
    public static final String MIME_TYPE_ALL = "*/*";

    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(MIME_TYPE_ALL);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }

    public static String getMimeType(Context context, Uri uri) {
        File file = getFile(context, uri);
        return file != null ? getMimeType(file) : context.getContentResolver().getType(uri);
    }

    /**
     * Only file Uris, and content Uris whose provider returns a file path column, give a file in
     * this stub; aFileChooser's FileUtils also resolves document-provider Uris (external storage,
     * downloads, media) through DocumentsContract.
     */
    public static File getFile(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return new File(uri.getPath());
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return new File(cursor.getString(0));
                }
            } catch (RuntimeException e) {
                // the provider has no file path
            }
        }
        return null;
    }
}
