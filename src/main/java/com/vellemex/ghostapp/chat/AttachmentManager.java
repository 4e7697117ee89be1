/*
 * Manages chat attachment transfers and thumbnails through one shared instance. Each download or
 * upload runs in an AsyncTask, and its controller is stored in the attachments map under the
 * attachment uuid, so the UI can look it up, cancel it or list files still uploading. Downloads
 * remove their entry when they finish; uploads only clear their uploading flag and are dropped
 * later by clearMapFromOldTasks. Encrypted files go to the cache folder as uuid and decrypted
 * copies to the decrypted cache folder as uuid/name, the layout getAttachmentThumbnail reads.
 * Thumbnail bitmaps are kept in an in-memory LRU cache keyed by uuid.
 */
package com.vellemex.ghostapp.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore.Images.Thumbnails;
import android.support.v4.util.LruCache;
import android.widget.Toast;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.FileUtils;
import com.vellemex.ghostapp.common.UICommon;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.sdk.AttachmentMetaInfo;
import com.vellemex.ghostapp.sdk.ClientSession;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AttachmentManager {
	protected static final String LOG_TAG = AttachmentManager.class.getSimpleName();

    // controls an attachment upload or download in progress
	public interface AttachmentLoaderController{
        void setAsyncTask(AsyncTask<Void, Integer, Void> task);
        void cancelLoading();
        File getDecryptedFile();
        boolean isUploading();
        void setUploadingStatus(boolean status);
	}
	
	/**
	 * Called from onPostExecute on the main thread. Download callbacks always pass a null
	 * thumbnail, and upload callbacks pass one only when a thumbnail was sent.
	 */
	public interface OnLoadFinishedListener{
		// success - if error equals to null
		void onLoadFinished(final AttachmentMetaInfo attachment, final AttachmentMetaInfo thumbnail, final String errorMessage);
	}
	
	private static final String THUMBNAIL_SUFFIX = "_thumbnail";
	private static AttachmentManager instance = null;
	
	/**
	 * Controllers of loads started by this manager, keyed by attachment uuid. A new load for the
	 * same uuid replaces the earlier entry.
	 */
	private Map<String, AttachmentLoaderController> attachments;
	
	/**
	 * Holds at most 100 bitmaps, since LruCache counts each entry as one unless sizeOf is
	 * overridden. Keys are the uuid of either a thumbnail or an attachment.
	 */
	private LruCache<String, Bitmap> thumbnails;
	
	/**
	 * Edge length passed to loadAndCropBitmap for image thumbnails; video thumbnails use the
	 * platform's micro size instead.
	 */
	private int thumbnailSize = 300;  // thumbnail size in pixels
	
	private File cacheDecryptedFolder = null;
	private File cacheFolder = null;
	
	private AttachmentManager(Context context) {		
		attachments = new HashMap<String, AttachmentLoaderController>();
		
		thumbnails = new LruCache<String, Bitmap>(100);
		
		cacheFolder = FileUtils.getCacheFolder(context);
		cacheDecryptedFolder = FileUtils.getDecryptedCacheFolder(context);
	}
	
	/**
	 * Only the first call uses the context, which fixes the cache folders for the life of the
	 * instance; later calls ignore it.
	 */
	public static AttachmentManager getInstance(Context context) {
		if (instance == null) {
			instance = new AttachmentManager(context);
		}
		return instance;
	}

	// Checks that the file resolves to a location below the given folder.
	private static boolean isInsideFolder(File folder, File file) {
		try {
			// A null folder falls back to the canonical form of the empty path, which is the
			// process's working directory.
			String base = (folder != null ? folder : new File("")).getCanonicalPath();
			// The trailing separator stops a sibling such as "dec2" from matching base "dec". It
			// also means the folder itself does not count as inside.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e) {
			// A path that cannot be resolved counts as outside, so callers skip or reject it.
			return false;
		}
	}
	
	// Creates a thumbnail from the attachment file (video or image) and caches it.
	private Bitmap createAttachmentThumbnail(Context context, AttachmentMetaInfo attachment, File file) {
		String attachId = attachment.uuid;
		// A bitmap already cached under the attachment uuid is returned as is, without looking at
		// the file.
		Bitmap result = thumbnails.get(attachId);
		if (result == null) {
			// The type is guessed from the attachment's name, not from the file passed in. A name
			// without a known type yields null, and nothing is cached.
			String mimeType = com.ipaulpro.afilechooser.utils.FileUtils.getMimeType(new File(attachment.name));
			if (mimeType != null) {
				if (mimeType.startsWith("video")) {
		            result = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), Thumbnails.MICRO_KIND);
				} else if (mimeType.startsWith("image")) {
					// crop new thumbnail from a scaled bitmap
					try {
						Uri uri = Uri.fromFile(file);
						result = UICommon.loadAndCropBitmap(context, uri, thumbnailSize);
					} 
					catch (FileNotFoundException e) {
						Kryptos.loge(LOG_TAG, e.getMessage(), e);
					}
					
					// A failed decode returns before the orientation fix, so nothing is cached for
					// this uuid and the next call tries again.
					if (result == null) return null;
					
					// fix orientation of the created thumbnail
					result = UICommon.fixBitmapOrientation(result, file.getAbsolutePath());
				} 
			}
			
			if (result != null) {
				thumbnails.put(attachId, result);
			}
		}
		return result;
	}
	
	/**
	 * Looks for a bitmap in four steps and stops at the first hit: the cache under the thumbnail
	 * uuid, the cache under the attachment uuid, the decrypted thumbnail file, and a thumbnail
	 * built from the attachment file. Returns null when none of these yields a bitmap, for
	 * instance before the files are downloaded.
	 */
	public Bitmap getAttachmentThumbnail(Context context, ChatMessage msg) {
		// check cached thumbnails first
		Bitmap result = null;
		AttachmentMetaInfo thumbnail = msg.getThumbnail();
		AttachmentMetaInfo attachment = msg.getAttachment();
		if (thumbnail != null) {
			result = thumbnails.get(thumbnail.uuid);
		}
		if (result == null && attachment != null) {
			result = thumbnails.get(attachment.uuid);
		}
		// if no have attachment thumbnail - doing additional logic
		if (result == null) {
			// if attachment thumbnail is exists - get it from its decrypted file
			if (thumbnail != null) {
				File thumbnailFile = msg.getThumbnailFile();
			    if (thumbnailFile == null) {
					// Uses the same uuid/name layout that downloadAndDecryptThumbnail writes to. A
					// name that resolves outside the decrypted folder leaves thumbnailFile null.
					File candidate = new File(cacheDecryptedFolder, thumbnail.uuid + File.separator + thumbnail.name);
					if (isInsideFolder(cacheDecryptedFolder, candidate)) {
						thumbnailFile = candidate;
					}
			    }
			    if (thumbnailFile != null && thumbnailFile.exists()) {
					result = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
				    if (result != null) {
						thumbnails.put(thumbnail.uuid, result);
				    }
			    }
			}
            if (result == null && attachment != null) {
				File attachmentFile = msg.getAttachmentFile();
				if (attachmentFile == null) {
					// attachment file is not set - look for it in the decrypted cache
					File candidate = new File(cacheDecryptedFolder, attachment.uuid + File.separator + msg.getAttachment().name);
					if (isInsideFolder(cacheDecryptedFolder, candidate)) {
						attachmentFile = candidate;
					}
				}
				if (attachmentFile != null && attachmentFile.exists()) {
					result = createAttachmentThumbnail(context, attachment, attachmentFile);
		            if (result != null) {
						thumbnails.put(attachment.uuid, result);
					} 
				}
			}
		}
		return result;
	}

	// download and decrypt only thumbnails, on the caller's thread
	// for other files see downloadAttachment()
	public void downloadAndDecryptThumbnail(AttachmentMetaInfo thumb) {
		try {
			ClientSession clientSession = ApplicationController.getInstance().getClient().getClientSession();
			File thumbEncryptedFile = new File(cacheFolder, thumb.uuid);
			File thumbFile = new File(cacheDecryptedFolder, thumb.uuid + File.separator + thumb.name);
			// Rejects a uuid or name that would resolve outside either cache folder before
			// anything is downloaded or created.
			if (!isInsideFolder(cacheFolder, thumbEncryptedFile) || !isInsideFolder(cacheDecryptedFolder, thumbFile)) {
				throw new IOException("Invalid attachment path: " + thumb.uuid);
			}
			// An existing encrypted file is reused without a new download, and an existing
			// decrypted file is not decrypted again.
			if (!thumbEncryptedFile.exists()) {
				clientSession.downloadChatAttachment(thumb.uuid, thumbEncryptedFile);
			}
            if (!thumbFile.exists()) {
			    // decrypt attachment file
                thumbFile.getParentFile().mkdirs();
                thumbFile.createNewFile();
				try {
					clientSession.decryptChatAttachment(thumb, thumbEncryptedFile, thumbFile);
				} catch (KryptosException ex) {
					// An empty file left here would stop every later try to decrypt it.
					FileUtils.safeDeleteFile(thumbFile);
					throw ex;
				}
            }
		}
		catch (Exception ex) {
			Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(), ex);
		}
	}

	// Create thumbnail file for the unsent chat message
	public File createAttachmentThumbnailFile(Context context, AttachmentMetaInfo attachment, String destAddress) {
		StringBuilder sb = new StringBuilder(attachment.name);
		int lastDotIndex = attachment.name.lastIndexOf(".");
		// A dot at index 0 does not count as an extension, so ".profile" becomes
		// ".profile_thumbnail" and "archive" becomes "archive_thumbnail".
		if (lastDotIndex > 0) {
			sb.insert(lastDotIndex, THUMBNAIL_SUFFIX);
		}
		else {
			sb.append(THUMBNAIL_SUFFIX);
		}
		// The suffix goes before the extension, e.g. "photo.jpg" gives "photo_thumbnail.jpg".
		File thumbnailFile = new File(FileUtils.getUnsentCacheFolder(context, destAddress), sb.toString());
		Bitmap thumbnail = createAttachmentThumbnail(context, attachment, new File(attachment.filePath));
		FileUtils.saveBitmapToFile(thumbnail, thumbnailFile);
		return thumbnailFile;
	}

	/**
	 * Starts a download and decryption on the thread pool, so several downloads can run at once.
	 * The returned controller stays registered under the attachment uuid until the task finishes
	 * or is cancelled.
	 */
	public AttachmentLoaderController downloadAttachment(final Activity activity, final AttachmentMetaInfo attachment, 
			final File outputEncryptedFile, final File outputDecryptedFile, 
			final OnLoadFinishedListener onLoadFinishedListener) {
		AttachmentLoaderController result = new AttachmentLoaderController() {
			AsyncTask<Void, Integer, Void> task;
			public void setAsyncTask(AsyncTask<Void, Integer, Void> task) {
				this.task = task;
			}
			// AsyncTask does not call onPostExecute for a cancelled task, so this method removes
			// the map entry itself and deletes both files, whether partial or complete.
			public void cancelLoading() {
				task.cancel(true);
				
				attachments.remove(attachment.uuid);
				
				FileUtils.safeDeleteFile(outputEncryptedFile);
				FileUtils.safeDeleteFile(outputDecryptedFile);
			}
			public File getDecryptedFile() {
				return outputDecryptedFile;
			}
			// Always false, so getUploadingFiles skips downloads and clearMapFromOldTasks removes
			// any that are still listed.
			public boolean isUploading() {
				return false;
			}
			public void setUploadingStatus(boolean status) {
			}
		};
		
		@SuppressLint("StaticFieldLeak")
		AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
			ClientSession clientSession = null;
			String error = null;
			
			@Override
			protected Void doInBackground(Void... params) {
				// Allows at most two passes. Example: the first pass fails to decrypt a corrupted
				// download with a KryptosException, leaving one try, deleting both files and
				// setting error. The second pass downloads again and decrypts, which clears error,
				// so the listener sees success.
				int triesCountAfterError = 2;
				while (triesCountAfterError > 0) {
					try {
						--triesCountAfterError;
						clientSession = ApplicationController.getInstance().getClient().getClientSession();							
						if (!outputEncryptedFile.exists()) { 
							clientSession.downloadChatAttachment(attachment.uuid, outputEncryptedFile);
						}
						// Checked after the download so that a cancelled task does not decrypt;
						// returning here leaves no error set.
						if (isCancelled()) return null;
						// decrypt attachment file
						outputDecryptedFile.getParentFile().mkdirs();
						clientSession.decryptChatAttachment(attachment, outputEncryptedFile, outputDecryptedFile);
						// success - no more tries, and no error of an earlier pass
						triesCountAfterError = 0;
						error = null;
					}
					catch(KryptosException e) {
						if (!isCancelled()) {
							Kryptos.loge(LOG_TAG, activity.getString(R.string.error_cannot_download_attachment), e);
							// Only a KryptosException removes the cached files; other errors retry
							// with the existing encrypted file.
							if (outputEncryptedFile.exists()) {
								// downloaded file is corrupted - remove it from cache and try again
								FileUtils.safeDeleteFile(outputEncryptedFile);
								FileUtils.safeDeleteFile(outputDecryptedFile);
							}
							error = e.getMessage(activity);
						}
					}
					catch(GhostmailException e) {
						if (!isCancelled()) {
							Kryptos.loge(LOG_TAG, activity.getString(R.string.error_cannot_download_attachment), e);
							error = activity.getString(R.string.error_unknown);
						}
					}
					catch(Exception e) {
						if (!isCancelled()) {
							Kryptos.loge(LOG_TAG, activity.getString(R.string.error_cannot_download_attachment), e);
							error = activity.getString(R.string.error_unknown);							
						}
					}
				}
				return null;
			}
			// Runs on the main thread after the passes end and reports only the error of the last
			// pass.
			protected void onPostExecute(final Void unused) {
				if (error != null) {
					Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
				}
				attachments.remove(attachment.uuid);

				if (onLoadFinishedListener != null) {
					onLoadFinishedListener.onLoadFinished(attachment, null, error);
				}			
			}
		};
		// The controller must hold the task before it is published and started, because
		// cancelLoading calls task.cancel.
		result.setAsyncTask(task);
		attachments.put(attachment.uuid, result);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return result;
	}
	
	/**
	 * Uploads the message's attachment and then its thumbnail, if the message has one. The
	 * thumbnail is sent only after the attachment upload returns without throwing.
	 */
	public AttachmentLoaderController uploadAttachment(final Activity activity, final ChatMessage msg, 
			final OnLoadFinishedListener onLoadFinishedListener) {
		final AttachmentMetaInfo attachment = msg.getAttachment();
		final AttachmentLoaderController result = new AttachmentLoaderController() {
			AsyncTask<Void, Integer, Void> task;
			boolean isUploading = true;
			public void cancelLoading() {
				attachments.remove(attachment.uuid);
				task.cancel(true);
				isUploading = false;
			}
			public void setAsyncTask(AsyncTask<Void, Integer, Void> task) {
				this.task = task;				
			}
			public File getDecryptedFile() {
				return msg.getAttachmentFile();
			}
			public boolean isUploading() {
				return isUploading;
			}
			public void setUploadingStatus(boolean status) {
				isUploading = status;
			}
		};
		
		@SuppressLint("StaticFieldLeak")
		AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
			ClientSession clientSession = null;
			String error = null;
			AttachmentMetaInfo attachmentFromServer = null;
			AttachmentMetaInfo thumbnailFromServer = null;
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					clientSession = ApplicationController.getInstance().getClient().getClientSession(); 
					File attachmentFile = msg.getAttachmentFile();
					// A missing local file uploads nothing and sets no error, so the listener gets
					// back the local attachment and a null thumbnail.
					if (attachmentFile.exists()) {
						attachmentFromServer = clientSession.uploadChatAttachment(attachmentFile, msg.getContactId());
						// The server's metadata takes the local mime type of the attachment, while
						// the thumbnail's type is guessed from its file.
						attachmentFromServer.mimeType = msg.getAttachment().mimeType;
						if (msg.getThumbnail() != null) {
							File thumbnailFile = msg.getThumbnailFile();
							thumbnailFromServer = clientSession.uploadChatAttachment(thumbnailFile, msg.getContactId());
							thumbnailFromServer.mimeType = com.ipaulpro.afilechooser.utils.FileUtils.getMimeType(thumbnailFile);
						}					
					}
				}
				catch (KryptosException e) {
					if (!isCancelled()) {
						Kryptos.loge(LOG_TAG, activity.getString(R.string.error_cannot_download_attachment), e);
						error = e.getMessage(activity);
					}
				} catch (GhostmailException e) {
					if (!isCancelled()) {
						Kryptos.loge(LOG_TAG, activity.getString(R.string.error_cannot_download_attachment), e);
						error = activity.getString(R.string.error_unknown);
					}
				}
				catch(Exception e) {
					if (!isCancelled()) {
						Kryptos.loge(LOG_TAG, activity.getString(R.string.error_cannot_download_attachment), e);
						error = activity.getString(R.string.error_unknown);
					}
				}
				// Cleared on every outcome, but the entry stays in the map until
				// clearMapFromOldTasks removes it.
				result.setUploadingStatus(false);
				return null;
			}
			protected void onPostExecute(final Void unused) {
				if (error != null) {
					Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
				}				
				if (onLoadFinishedListener != null) {
					// On failure the listener receives the local attachment, so its first argument
					// is the server's metadata only after a successful upload.
					if (attachmentFromServer == null) {
						attachmentFromServer = attachment;
					}				
					onLoadFinishedListener.onLoadFinished(attachmentFromServer, thumbnailFromServer, error);
				}			
			}
		};
		result.setAsyncTask(task);
		attachments.put(attachment.uuid, result);		
		// Uses AsyncTask's default executor, unlike downloadAttachment, which runs on
		// THREAD_POOL_EXECUTOR.
		task.execute();
		return result;		
	}

	/**
	 * Returns null when no load is registered for this uuid.
	 */
	public AttachmentLoaderController getAttachmentLoaderController(AttachmentMetaInfo attachment) {
		return attachments.get(attachment.uuid);
	}

	/**
	 * Removes the message's attachment, and its thumbnail if set, on the server in one call from a
	 * background task. Failures are only logged.
	 */
	public void removeAttachment(final ChatMessage chatMessage) {
		@SuppressLint("StaticFieldLeak")
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					ClientSession clientSession = ApplicationController.getInstance().getClient().getClientSession();
					// remove attachments from server. 
					if (chatMessage.getThumbnail() != null) {
						clientSession.removeChatAttachments(new AttachmentMetaInfo[]{chatMessage.getAttachment(), chatMessage.getThumbnail()});
					}
					else {
						clientSession.removeChatAttachments(new AttachmentMetaInfo[]{chatMessage.getAttachment()});
					}
					Kryptos.logd(LOG_TAG, "Attachment removed: " + chatMessage.getAttachment().uuid);
				} 
				catch(Exception e) {
					Kryptos.loge(LOG_TAG, "Cannot remove attachment: " + e.getMessage(), e);
				}
				return null;
			}
		};		
		task.execute();		
	}
	
	/**
	 * Lists the files of loads whose controller reports isUploading. Only upload controllers can,
	 * and only until their task ends or is cancelled.
	 */
	public List<File> getUploadingFiles() {
		List<File> files = new ArrayList<File>();
		Collection<AttachmentLoaderController> attachmentInfos = attachments.values();
		for (AttachmentLoaderController controller: attachmentInfos) {
			if (controller.isUploading()) {
				files.add(controller.getDecryptedFile());
			}
		}
		return files;
	}
	
	/**
	 * Keeps only uploads still in progress and drops finished or cancelled uploads and all
	 * download entries. Removal goes through the iterator so the loop can change the map while it
	 * walks it.
	 */
	public void clearMapFromOldTasks() {
		Iterator<Map.Entry<String, AttachmentLoaderController>> iter = attachments.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, AttachmentLoaderController> entry = iter.next();
			if (!entry.getValue().isUploading()) {
				iter.remove();
			}
		}
	}

	/**
	 * True while a controller is registered, which for uploads includes finished ones not yet
	 * dropped by clearMapFromOldTasks.
	 */
	public boolean isAttachmentProcessed(AttachmentMetaInfo attachment) {
		return attachments.get(attachment.uuid) != null;
	}	
}
