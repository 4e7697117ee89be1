/*
 * Static file helpers: readable sizes, opening a file in another app, finding and creating cache
 * folders, recursive and background deletion, date-stamped names, bitmap saving and MIME lookup.
 * Every cache-folder getter goes through getCacheFolder, which first runs prepareSystemDirectories
 * so the external cache and files directories exist. All deletion goes through safeDeleteFile,
 * which renames a file before deleting it.
 */
package com.vellemex.ghostapp.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.vellemex.ghostapp.sdk.Kryptos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileUtils
{
    private static final String LOG_TAG = FileUtils.class.getSimpleName();

    /**
     * Default locale with one-second resolution, shared by every call to generateDateFileName.
     */
    private static final SimpleDateFormat FILE_NAME_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault());

    private final static String SIZE_FORMAT_MASK = "#,##0.#";
    private final static String[] SIZE_NAMES =  { "B", "KB", "MB", "GB", "TB" };
    /**
     * log10(size) divided by this gives the log base 1024, i.e. how many times 1024 fits into the
     * size.
     */
    private static final double LOG_10_1024 = Math.log10(1024);

    private static final String AVATARS_FOLDER_NAME = "avatars";
    private static final String UNSENT_ATTACHMENTS_FOLDER_NAME = "unsent";

    /**
     * Takes the unit as floor(log1024(size)), then scales and formats with at most one decimal in
     * the default locale's symbols. Example: 1536 gives 3.186 / 3.010 = 1.06, so unit 1, and 1536
     * / 1024 = 1.5, giving "1.5 KB". Zero and negative sizes stay at unit 0 and print as bytes.
     * Sizes of 1024^5 or more have no unit name and come back as the bare number.
     */
    public static String formatSize(final long size)
    {
        int digitGroups = 0;
        if(size > 0)
        {
            digitGroups = (int)(Math.log10(size) / LOG_10_1024);
        }

        String res;
        if(digitGroups < SIZE_NAMES.length)
        {
            res = new DecimalFormat(SIZE_FORMAT_MASK).format(size / Math.pow(1024, digitGroups)) + " " + SIZE_NAMES[digitGroups];
        }
        else
        {
            res = String.valueOf(size);
        }

        return res;
    }

    public static void openFile(final Context context, final File file, String mimeType)
    {
        final Uri fileUri = Uri.fromFile(file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        if(mimeType == null || mimeType.equals("*/*") || mimeType.isEmpty())
        {
            String detectedMime = com.ipaulpro.afilechooser.utils.FileUtils.getMimeType(file);
            if (detectedMime != null)
            {
                Kryptos.logd(LOG_TAG, "Detect mimeType by File: "+detectedMime);
                intent.setDataAndType(fileUri, detectedMime);
                try
                {
                    context.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e)
                {
                    Kryptos.logw(LOG_TAG, "Cannot open file: " + file.getName());
                }
            }
        }

        intent.setDataAndType(fileUri, mimeType);

        try
        {
            context.startActivity(intent);
        }
        catch(ActivityNotFoundException e)
        {
            Kryptos.logw(LOG_TAG, "Cannot open file: " + file.getName());

            intent.setDataAndType(fileUri, "*/*");

            try
            {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException e2)
            {
                Kryptos.logw(LOG_TAG, "Cannot open file: " + file.getName());
            }
        }
    }

    /**
     * Can return null, since Context.getExternalCacheDir returns null when shared storage is
     * unavailable.
     */
    public static File getCacheFolder(final Context context)
    {
        prepareSystemDirectories(context);
        File cachePath;

        // Use internal cache only when removable external storage is not mounted
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable())
        {
            cachePath = context.getCacheDir();
        }
        else
        {
            cachePath = context.getExternalCacheDir();
        }

        return cachePath;
    }

    /**
     * The "decrypted" subfolder is created on demand, but the mkdirs result is not checked, so the
     * folder may still be missing on return.
     */
    public static File getDecryptedCacheFolder(final Context context)
    {
        final File decryptedCacheFolder = new File(getCacheFolder(context), "decrypted");
        if(!decryptedCacheFolder.exists())
        {
            decryptedCacheFolder.mkdirs();
        }
        return decryptedCacheFolder;
    }

    public static File getUnsentCacheFolder(final Context context, final String userID)
    {
        // Each user gets an unsent/<userID> folder under the cache root, which keeps users'
        // pending attachments apart.
        File res = new File(getCacheFolder(context).getAbsolutePath() + File.separator + UNSENT_ATTACHMENTS_FOLDER_NAME + File.separator + userID);
        if(!res.exists())
        {
            res.mkdirs();
        }

        return res;
    }

    /**
     * Depth-first: children go before their directory, because File.delete only removes empty
     * directories. An entry in ignoreList is skipped with all its contents, and its parent
     * directories then survive because they are not empty.
     */
    public static void deleteDirectoryRecursively(final File fileOrDirectory, final List<File> ignoreList)
    {
        if(ignoreList != null && ignoreList.contains(fileOrDirectory))
        {
            return;
        }

        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
            {
                deleteDirectoryRecursively(child, ignoreList);
            }
        }

        safeDeleteFile(fileOrDirectory);
    }

    /**
     * A missing file is a no-op. Otherwise the file is renamed to "__tmp_<name>" in the same
     * folder and deleted under that name, so the delete works only if the rename succeeded.
     */
    public static void safeDeleteFile(final File file)
    {
        if(file.exists())
        {
            final File fileToDelete = new File(file.getParentFile(), "__tmp_" + file.getName());
            file.renameTo(fileToDelete);
            fileToDelete.delete();
        }
    }

    /**
     * Runs on a new thread and logs any Throwable from the recursion instead of throwing it; the
     * caller is not told when deletion finishes.
     */
    public static void deleteDirectoryAsync(final File file, final List<File> ignoreList)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    deleteDirectoryRecursively(file, ignoreList);
                }
                catch (Throwable e)
                {
                    Kryptos.logw(LOG_TAG, "Cannot remove folder: " + e.getMessage(), e);
                }
            }
        }.start();
    }

    public static File getAvatarsFolder(final Context context)
    {
        File avatarsPath = new File(getCacheFolder(context), AVATARS_FOLDER_NAME);
        // mkdirs does nothing when the folder already exists, so calling this every time is
        // harmless.
        avatarsPath.mkdirs();
        return avatarsPath;
    }

    /**
     * Example: prefix "IMG_" and suffix ".png" give IMG_ + yyyy-MM-dd_HHmmss + .png, so two calls
     * in the same second produce the same name.
     */
    public static String generateDateFileName(final String prefix, final String suffix)
    {
        return prefix + FILE_NAME_DATE_FORMAT.format(new Date()) + suffix;
    }


    public static void prepareSystemDirectories(final Context context)
    {
        if(context == null)
        {
            return;
        }
        // Make sure the external cache directory exists, removing a plain file that blocks its parent path
        File pathToCache = context.getExternalCacheDir();
        // With no external cache dir reported, the standard Android/data/<package>/cache path is
        // built by hand.
        if(pathToCache == null && Environment.getExternalStorageDirectory() != null)
        {
            File pathToPackageData = new File
            (
                    Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName()
            );

            if(pathToPackageData.exists() && pathToPackageData.isFile())
            {
                FileUtils.safeDeleteFile(pathToPackageData);
            }

            pathToCache = new File(pathToPackageData, "cache");
        }

        if(pathToCache != null)
        {
            // Retries mkdirs up to 10 times, 50 ms apart, which can block the caller for about
            // half a second; an interrupt only cuts one sleep short.
            int count = 10;
            while(!pathToCache.isDirectory() && count > 0)
            {
                pathToCache.mkdirs();
                --count;
                try
                {
                    Thread.sleep(50);
                } catch (InterruptedException e)
                {
                }
            }
        }

        File pathToPrivateFiles = context.getExternalFilesDir(null);
        if(pathToPrivateFiles == null || pathToPrivateFiles.isDirectory())
        {
            return;
        }

        if(! pathToPrivateFiles.mkdirs())
        {
            // mkdirs also returns false when the directory appeared after the check, so a log
            // entry is written only if it is still not a directory.
            if(! pathToPrivateFiles.isDirectory())
            {
                Log.i(LOG_TAG, "Cannot create folders for cache");
            }
        }
    }

    /**
     * Writes PNG, where the quality value 100 is ignored because the format is lossless. Failures
     * are logged and not rethrown, so the caller cannot tell whether the file was written; the
     * stream is closed in finally either way.
     */
    public static void saveBitmapToFile(final Bitmap bitmapImage, final File file)
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e)
        {
            Kryptos.loge(LOG_TAG, "Error: " + e.getMessage(), e);
        } finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                } catch (IOException e)
                {
                    Kryptos.loge(LOG_TAG, "Error: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Three lookups in order: the content resolver's type, then the afilechooser guess from the
     * URI, then the guess from the resolved File. The result may still be null.
     */
    public static String getMimeTypeByUri(final Context context, final Uri srcUri)
    {
        //try get mime type using system service.
        String mimeType = context.getContentResolver().getType(srcUri);

        if(mimeType == null || mimeType.isEmpty())
        {
            //Force get mime type by URI.
            mimeType = com.ipaulpro.afilechooser.utils.FileUtils.getMimeType(context, srcUri);
            File file = com.ipaulpro.afilechooser.utils.FileUtils.getFile(context, srcUri);
            if(file != null && (mimeType == null || mimeType.isEmpty()))
            {
                //Force get mime type by file object.
                mimeType = com.ipaulpro.afilechooser.utils.FileUtils.getMimeType(file);
            }
        }

        return mimeType;
    }
}
