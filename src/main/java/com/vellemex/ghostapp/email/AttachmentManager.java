/*
 * Runs each attachment transfer as its own AsyncTask, keyed by the local File for an upload and by
 * the attachment's uuid for a download. The tasks map holds every running transfer, so a second
 * request for the same key is refused and cancel can find it. Each task sets a progress callback
 * on the shared client session and runs load under a lock on the class, so loads from any instance
 * run one at a time. It clears the callback afterwards. Back on the UI thread, onPostExecute drops
 * the task from the map, shows any error as a toast and then calls the subclass's finished. A
 * successful upload is kept in uploaded until cancelUpload removes it.
 */
package com.vellemex.ghostapp.email;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.FileUtils;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.sdk.AttachmentMetaInfo;
import com.vellemex.ghostapp.sdk.ClientSession;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;
import com.vellemex.ghostapp.sdk.callbacks.ProgressCallbackBase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the attachments of the mail being written and downloads those of the mail being read,
 * one task per file, with its progress shown in the given bar. Downloads are kept encrypted in a
 * folder of this mail and decrypted beside them.
 */
public class AttachmentManager {
    private static final String LOG_TAG = AttachmentManager.class.getSimpleName();

    private final Activity activity;
    private final String mailUuid;
    private final File downloadFolder;
    /**
     * Holds what the server returned for each local file. An entry is added only when the upload's
     * load ends without the task having been cancelled.
     */
    private final Map<File, AttachmentMetaInfo> uploaded = new HashMap<>();
    /**
     * Holds the running transfers. A key leaves this map in onPostExecute, or in cancel and
     * cancelAll before the task is cancelled.
     */
    private final Map<Object, AsyncTask<Void, Integer, String>> tasks = new HashMap<>();

    public AttachmentManager(Activity activity, String mailUuid) {
        this.activity = activity;
        this.mailUuid = mailUuid;
        // Gives each mail its own folder, for example
        // cache/mail_attachments/<mailUuid>/<uuid>.encrypted for the download and
        // cache/mail_attachments/<mailUuid>/<uuid>/<name> for the decrypted copy.
        downloadFolder = new File(activity.getCacheDir(), "mail_attachments/" + mailUuid);
    }

    /**
     * @return false when this file is already uploaded or being uploaded
     */
    public boolean uploadAttachment(final File attachment, final ProgressBar progressBar, final AttachmentUploadCallback callback) {
        // Checks both a finished upload and one still running for the same File, so the same file
        // is never sent twice at once.
        if (uploaded.containsKey(attachment) || tasks.containsKey(attachment)) {
            return false;
        }
        start(attachment, new LoadTask(attachment, progressBar) {
            @Override
            void load(ClientSession session) throws GhostmailException, KryptosException {
                AttachmentMetaInfo info = session.uploadAttachment(attachment.getAbsolutePath());
                // A cancelled upload is not recorded, so a late finish cannot put back an entry
                // that cancelUpload has just removed.
                if (!isCancelled()) {
                    uploaded.put(attachment, info);
                }
            }

            @Override
            void finished(String error) {
                // The callback hears only of failures. On success nothing is called, and the
                // result is read through getAttachmentInfo.
                if (error != null && callback != null) {
                    callback.onAttachmentUploadFailure();
                }
            }
        });
        // True means a task was started.
        return true;
    }

    /**
     * @return the uploaded attachment, or null while its upload is not finished
     */
    public AttachmentMetaInfo getAttachmentInfo(File attachment) {
        return uploaded.get(attachment);
    }

    public void cancelUpload(File attachment) {
        cancel(attachment);
        uploaded.remove(attachment);
    }

    /**
     * Downloads and decrypts the attachment, into destination when one is given, and opens it
     * when done if open is set.
     *
     * @return false when there is nothing to start: the file is there already or being loaded
     */
    public boolean downloadAttachment(final AttachmentMetaInfo attachment, ProgressBar progressBar, File destination, final boolean open) {
        // Without a destination, the file goes to downloadFolder/<uuid>/<name>, as
        // getDecryptedFile builds it.
        final File decrypted = destination != null ? destination : getDecryptedFile(attachment);
        // An existing decrypted file counts as already downloaded. The running check is keyed by
        // uuid alone, so a second call for the same uuid is refused even when it gives another
        // destination.
        if (decrypted.exists() || tasks.containsKey(attachment.uuid)) {
            return false;
        }
        start(attachment.uuid, new LoadTask(attachment.uuid, progressBar) {
            @Override
            void load(ClientSession session) throws GhostmailException, KryptosException {
                // The encrypted copy sits directly in downloadFolder, and the decrypted one in its
                // own folder. Both parent folders are made before the SDK writes.
                File encrypted = getEncryptedFile(attachment.uuid);
                encrypted.getParentFile().mkdirs();
                decrypted.getParentFile().mkdirs();
                session.downloadAttachment(mailUuid, attachment.uuid, encrypted);
                // Decryption is skipped when the task was cancelled while the download ran.
                if (!isCancelled()) {
                    session.decryptAttachment(attachment.uuid, encrypted.getAbsolutePath(), decrypted.getAbsolutePath());
                }
            }

            @Override
            void finished(String error) {
                if (error != null) {
                    // A failed run removes the decrypted file, so the exists() check in the next
                    // downloadAttachment does not take a partial file for a finished one.
                    FileUtils.safeDeleteFile(decrypted);
                } else if (open) {
                    // The file is opened only after a run without error, with the attachment's own
                    // MIME type.
                    FileUtils.openFile(activity, decrypted, attachment.mimeType);
                }
            }
        });
        return true;
    }

    public File getDecryptedFile(AttachmentMetaInfo attachment) {
        return new File(downloadFolder, attachment.uuid + "/" + attachment.name);
    }

    private File getEncryptedFile(String attachmentUuid) {
        return new File(downloadFolder, attachmentUuid + ".encrypted");
    }

    public void cancelDownload(String attachmentUuid) {
        cancel(attachmentUuid);
    }

    /**
     * Removes the encrypted file, then the files directly inside the uuid folder, and then the
     * folder itself. Subfolders are not walked.
     */
    public void deleteDownloadedAttachment(String attachmentUuid) {
        FileUtils.safeDeleteFile(getEncryptedFile(attachmentUuid));
        File folder = new File(downloadFolder, attachmentUuid);
        // listFiles gives null when the folder is missing or is not a directory, and then there is
        // nothing to empty.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                FileUtils.safeDeleteFile(file);
            }
        }
        FileUtils.safeDeleteFile(folder);
    }

    public void clearDownloadFolder() {
        // Each entry is either "<uuid>.encrypted" or a "<uuid>" folder, and stripping the suffix
        // yields the uuid for both. For example, "a1.encrypted" and "a1" both call
        // deleteDownloadedAttachment("a1"), so an attachment that has both entries is handled
        // twice.
        String[] names = downloadFolder.list();
        if (names != null) {
            for (String name : names) {
                deleteDownloadedAttachment(name.replace(".encrypted", ""));
            }
        }
        FileUtils.safeDeleteFile(downloadFolder);
    }

    public void cancelAll() {
        // cancel(true) also interrupts a task's thread. A cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so finished is not called for it.
        for (AsyncTask<Void, Integer, String> task : tasks.values()) {
            task.cancel(true);
        }
        tasks.clear();
    }

    private void cancel(Object key) {
        // The key is removed before cancelling, which frees it at once for a new request of the
        // same file or uuid.
        AsyncTask<Void, Integer, String> task = tasks.remove(key);
        if (task != null) {
            task.cancel(true);
        }
    }

    private void start(Object key, LoadTask task) {
        // The task is put in the map before it is executed, so the duplicate checks see it at
        // once. The thread pool lets several tasks be queued together, while the lock in
        // doInBackground still runs one load at a time.
        tasks.put(key, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * One upload or download. The SDK reports its progress to the session's callback, which this
     * task sets for its run; returning false from it cancels the transfer.
     */
    @SuppressLint("StaticFieldLeak")
    private abstract class LoadTask extends AsyncTask<Void, Integer, String> {
        private final Object key;
        private final ProgressBar progressBar;

        LoadTask(Object key, ProgressBar progressBar) {
            this.key = key;
            this.progressBar = progressBar;
        }

        abstract void load(ClientSession session) throws GhostmailException, KryptosException;

        abstract void finished(String error);

        @Override
        protected void onPreExecute() {
            // Starts the bar from empty, since the same bar may have shown an earlier transfer.
            progressBar.setProgress(0);
        }

        @Override
        protected String doInBackground(Void... params) {
            ProgressCallbackBase progress = new ProgressCallbackBase() {
                @Override
                public boolean onAttachmentLoadCallback(int current, int total) {
                    // publishProgress passes (current, total) to onProgressUpdate on the UI
                    // thread.
                    publishProgress(current, total);
                    return !isCancelled();
                }
            };
            try {
                ClientSession session = ApplicationController.getInstance().getClient().getClientSession();
                // All tasks share one session and one progress callback slot. The lock around
                // setting the callback and running load keeps one transfer's progress from
                // reaching another transfer's bar.
                synchronized (AttachmentManager.class) {
                    session.setMailProgressCallback(progress);
                    try {
                        load(session);
                    } finally {
                        // The callback is cleared in the finally block, so it is removed even when
                        // load throws.
                        session.setMailProgressCallback(null);
                    }
                }
                // Null means success, and any string is the message to show the user.
                return null;
            } catch (KryptosException e) {
                Kryptos.loge(LOG_TAG, e.getMessage(activity), e);
                // A Kryptos error has its own message, built with the activity. A Ghostmail error
                // is only logged, and the user sees the generic error_unknown.
                return e.getMessage(activity);
            } catch (GhostmailException e) {
                Kryptos.loge(LOG_TAG, e.getMessage(), e);
                return activity.getString(R.string.error_unknown);
            } finally {
                // The callback is freed only after it has been taken off the session.
                progress.free();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Keeps the maximum at 1 or more. For example, a report of (0, 0) gives max 1 and
            // progress 0, instead of a bar with max 0.
            progressBar.setMax(Math.max(values[1], 1));
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String error) {
            // Frees the key, so a later request for the same file or uuid can start again.
            tasks.remove(key);
            if (error != null) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            } else {
                // Fills the bar on success, even if the last report was below the total.
                progressBar.setProgress(progressBar.getMax());
            }
            finished(error);
        }

        @Override
        protected void onCancelled(String error) {
            // This runs in place of onPostExecute after a cancel, so it neither removes the key
            // nor calls finished. cancel and cancelAll have already removed the key.
            progressBar.setProgress(0);
        }
    }
}
