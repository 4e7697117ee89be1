/*
 * Turns a list of chat messages, kept sorted by date, into list rows of four kinds: plain or
 * attachment messages, each either incoming or outgoing. getView picks a row builder from the
 * message's attachment, status and direction. Each builder reuses a recycled row through a view
 * holder kept in the row's tag, then draws the message's status with the holder's show methods.
 * Taps on incoming attachments start, cancel or open downloads through AttachmentManager. Status
 * changes are set on the message at once and saved to ChatsHistory on a background thread.
 */
package com.vellemex.ghostapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v7.util.SortedList;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.chat.AttachmentManager;
import com.vellemex.ghostapp.chat.ChatMessage;
import com.vellemex.ghostapp.chat.ChatsHistory;
import com.vellemex.ghostapp.common.AsyncTaskVoid;
import com.vellemex.ghostapp.common.Constants;
import com.vellemex.ghostapp.common.FileUtils;
import com.vellemex.ghostapp.sdk.AttachmentMetaInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ChatAdapter extends BaseAdapter {

    /**
     * View type ids returned by getItemViewType; all four must stay below the count of 4 that
     * getViewTypeCount reports.
     */
    private static final int MSG_INCOMING_PLAIN = 0;
    private static final int MSG_OUTGOING_PLAIN = 1;
    private static final int MSG_INCOMING_ATTACHMENT = 2;
    private static final int MSG_OUTGOING_ATTACHMENT = 3;

    /**
     * Kept for thumbnail lookups in AttachmentManager, which take a Context.
     */
    private Context context = null;
    /**
     * Messages ordered by ascending date. The callbacks that report changes are empty, so add,
     * remove and update here do not notify the list view; it redraws only when
     * notifyDataSetChanged is called.
     */
    private final SortedList<ChatMessage> chatMessages = new SortedList<>(ChatMessage.class, new SortedList.Callback<ChatMessage>() {
        @Override
        public int compare(ChatMessage o1, ChatMessage o2) {
            return o1.getDate().compareTo(o2.getDate());
        }

        // Left empty; see the note on the list above about notifications.
        @Override
        public void onInserted(int position, int count) {

        }

        @Override
        public void onRemoved(int position, int count) {

        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {

        }

        @Override
        public void onChanged(int position, int count) {

        }

        @Override
        public boolean areContentsTheSame(ChatMessage oldItem, ChatMessage newItem) {
            // SortedList uses this to decide whether a replaced item changed; only the message
            // text counts, so a change in status alone reads as unchanged.
            return oldItem.getMessage().equals(newItem.getMessage());
        }

        @Override
        public boolean areItemsTheSame(ChatMessage item1, ChatMessage item2) {
            // Among items that compare equal by date, SortedList matches entries by id, so adding
            // a message with the same id and date replaces the old one instead of adding a second
            // copy.
            return item1.getId().equals(item2.getId());
        }
    });
    private LayoutInflater layoutInflater = null;
    private OnAttachmentActionListener attachmentActionListener = null;
    private AttachmentManager attachmentManager = null;
    /**
     * Folder that holds encrypted attachment files, one file per attachment uuid.
     */
    private File cacheFolder = null;
    /**
     * Folder that holds decrypted attachments as uuid/name under it.
     */
    private File cacheDecryptedFolder = null;
    /**
     * Store that processes status updates on a background thread; see updateMessageStatus.
     */
    private ChatsHistory history = null;

    /**
     * Copies the given messages into the sorted list, where they are ordered by date whatever
     * their order in msgs.
     */
    public ChatAdapter(Context context, List<ChatMessage> msgs, AttachmentManager attachmentManager, ChatsHistory history) {
        this.attachmentManager = attachmentManager;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.chatMessages.addAll(msgs);
        this.cacheFolder = FileUtils.getCacheFolder(context);
        this.cacheDecryptedFolder = FileUtils.getDecryptedCacheFolder(context);
        this.context = context;
        this.history = history;
    }

    /**
     * Despite its name, this sets the listener for both taps and open requests. The outgoing
     * attachment row calls it on every tap without a null check, while the incoming row checks for
     * null first.
     */
    public void setOnAttachmentClickListener(OnAttachmentActionListener listener) {
        this.attachmentActionListener = listener;
    }

    @Override
    public int getCount() {
        return chatMessages != null ? chatMessages.size() : 0;
    }

    @Override
    public ChatMessage getItem(int position) {
        return chatMessages != null ? chatMessages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id names a row slot, not a message.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Must split rows the same way getView does, so that a recycled row handed to a builder
        // has the layout and holder type that builder expects. A destructed message counts as
        // plain even when it has an attachment.
        ChatMessage chatMessage = getItem(position);
        if (!(chatMessage.getAttachment() == null || chatMessage.getStatus() == ChatMessage.Status.Destructed)) {
            return chatMessage.isOutgoingMessage() ? MSG_OUTGOING_ATTACHMENT : MSG_INCOMING_ATTACHMENT;
        }
        return chatMessage.isOutgoingMessage() ? MSG_OUTGOING_PLAIN : MSG_INCOMING_PLAIN;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the four MSG_ constants above.
        return 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage chatMessage = getItem(position);
        // Destructed messages with attachments still go to the plain builder, which then shows
        // them in their destructed style.
        if (chatMessage.getAttachment() == null || chatMessage.getStatus() == ChatMessage.Status.Destructed)
            return processPlainMessage(chatMessage, convertView, parent);
        return chatMessage.isOutgoingMessage() ?
                processOutgoingAttachment(chatMessage, convertView, parent) :
                processIncomingAttachment(chatMessage, convertView, parent);
    }

    /**
     * Binds a text message. A recycled row already has the right left or right layout because
     * plain incoming and outgoing rows have different view types.
     */
    private View processPlainMessage(ChatMessage chatMessage, View convertView, ViewGroup parent) {
        PlainViewHolder viewHolder = null;
        // The tag holds the PlainViewHolder set when the row was first inflated.
        if (convertView != null) {
            viewHolder = (PlainViewHolder) convertView.getTag();
        }
        boolean isOutgoingMessage = chatMessage.isOutgoingMessage();
        if (viewHolder == null) {
            // Outgoing messages use the right-aligned layout, incoming ones the left-aligned one.
            int layoutId = isOutgoingMessage ? R.layout.item_chat_message_right : R.layout.item_chat_message_left;
            convertView = layoutInflater.inflate(layoutId, parent, false);

            viewHolder = createPlainViewHolder(convertView);

            convertView.setTag(viewHolder);
        }

        viewHolder.txtMessage.setText(chatMessage.getMessage());
        ChatMessage.Status messageStatus = chatMessage.getStatus();
        // The first bind of an unread message marks it Read and slides the row in. The status is
        // now Read, so later binds of the same message skip the animation.
        if (messageStatus == ChatMessage.Status.Unread) {
            updateMessageStatus(chatMessage, ChatMessage.Status.Read);
            Animation anim = AnimationUtils.loadAnimation(convertView.getContext(), R.anim.abc_slide_in_bottom);
            convertView.startAnimation(anim);
        }
        // Unsent messages show a not-sent notice in place of the time.
        if (chatMessage.getSendStatus() == ChatMessage.SendStatus.NotSent)
            viewHolder.txtInfo.setText(R.string.status_not_sent);
        else viewHolder.txtInfo.setText(chatMessage.getDateString(convertView.getContext()));

        // Both branches set the background and text color, which a recycled row may still carry
        // from an earlier message.
        if (messageStatus == ChatMessage.Status.Destructed) {
            viewHolder.showDestructedState(chatMessage);
        } else viewHolder.setupDefaultState(chatMessage);

        return convertView;
    }

    /**
     * Binds an attachment the user sent or is sending. The view shown follows the message status
     * alone, with no checks for files on disk except in the upload error case.
     */
    private View processOutgoingAttachment(ChatMessage chatMessage, View convertView, ViewGroup parent) {
        final AttachmentMetaInfo attachment = chatMessage.getAttachment();
        // Outgoing and incoming rows share the holder type. Both view types inflate the same set
        // of view ids.
        AttachmentViewHolder viewHolder;
        if (convertView == null) {
            int layoutId = R.layout.item_chat_attachment_right;
            convertView = layoutInflater.inflate(layoutId, parent, false);
            viewHolder = createAttachmentViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else viewHolder = (AttachmentViewHolder) convertView.getTag();

        viewHolder.chatMessage = chatMessage;
        // Used only to tell a failed upload, whose source file is still there, from one whose file
        // is gone.
        final File decryptedAttachment = chatMessage.getAttachmentFile();
        Bitmap thumbnailBitmap = attachmentManager.getAttachmentThumbnail(context, chatMessage);
        // Statuses not listed here leave the recycled row as it was last drawn.
        switch (chatMessage.getStatus()) {
            case AttachUploaded:
            case AttachDownloaded:
            case Read:
                viewHolder.showLoadedState(chatMessage, thumbnailBitmap);
                break;
            case AttachLoadingError:
                // An attachment already sent can only have failed as a download, so the download
                // error text is used.
                if (chatMessage.getAttachment().isSent()) {
                    viewHolder.showErrorState(chatMessage, R.string.error_cannot_download_attachment, thumbnailBitmap);
                } else {
                    // Not yet sent: if the local file still exists the upload can be retried; if
                    // not, the row says the file is missing.
                    if (decryptedAttachment.exists()) {
                        viewHolder.showErrorState(chatMessage, R.string.upload_failed_br_u_try_again_u_, thumbnailBitmap);
                    } else viewHolder.showErrorState(chatMessage, R.string.file_does_not_exist, thumbnailBitmap);
                }
                break;
            case AttachDownloading:
            case AttachUploading:
                viewHolder.showLoadingState(chatMessage, R.string.cancel, thumbnailBitmap);
                viewHolder.loaderController = attachmentManager.getAttachmentLoaderController(attachment);
                break;
            case AttachLoadingCancel:
                // A cancelled upload returns to the default send prompt, while a cancelled
                // download of a sent attachment asks for a retry.
                if (!chatMessage.getAttachment().isSent()) {
                    viewHolder.showDefaultState(chatMessage, thumbnailBitmap);
                } else
                    viewHolder.showErrorState(chatMessage, R.string.download_canceled_try_again, thumbnailBitmap);
                break;
            case RequireUploading:
            case Unread:
                viewHolder.showDefaultState(chatMessage, thumbnailBitmap);
                break;
        }

        // The listener decides what a tap does; the data set is refreshed afterwards so the row
        // shows any status the listener set.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentActionListener.onAttachmentClicked(chatMessage);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }


    /**
     * Binds an attachment received from the peer and wires its tap to download, cancel or open. It
     * works out where the encrypted and decrypted copies would be stored, shows a state from the
     * status and those files, and then switches to the loading view if a transfer is running.
     */
    private View processIncomingAttachment(ChatMessage chatMessage, View convertView, ViewGroup parent) {
        AttachmentViewHolder viewHolder;
        final AttachmentViewHolder finalHolder;
        if (convertView == null) {
            int layoutId = chatMessage.isOutgoingMessage() ? R.layout.item_chat_attachment_right : R.layout.item_chat_attachment_left;
            convertView = layoutInflater.inflate(layoutId, parent, false);
            viewHolder = createAttachmentViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else viewHolder = (AttachmentViewHolder) convertView.getTag();

        viewHolder.chatMessage = chatMessage;
        final AttachmentMetaInfo attachment = chatMessage.getAttachment();
        // The anonymous listeners below can only capture an effectively final local, and
        // viewHolder is set in two branches.
        finalHolder = viewHolder;
        // For uuid "a1" and name "doc.pdf" the decrypted copy is expected at the decrypted cache
        // folder plus "a1/doc.pdf", while the encrypted copy lives at the cache folder plus "a1".
        final File decryptedAttachment = new File(cacheDecryptedFolder, attachment.uuid +
                File.separator + attachment.name);

        final File attachmentEncryptedFile = new File(cacheFolder, attachment.uuid);
        // Checked once per bind. If either path resolves outside its cache folder, for example
        // because uuid or name holds "..", the tap handler below reports a download error and
        // touches no files.
        final boolean pathsInsideCache = isInsideFolder(cacheDecryptedFolder, decryptedAttachment)
                && isInsideFolder(cacheFolder, attachmentEncryptedFile);

        ChatMessage.Status messageStatus = chatMessage.getStatus();
        // Same first-view marking and slide-in as for plain messages.
        if (messageStatus == ChatMessage.Status.Unread) {
            updateMessageStatus(chatMessage, ChatMessage.Status.Read);
            Animation anim = AnimationUtils.loadAnimation(convertView.getContext(), R.anim.abc_slide_in_bottom);
            convertView.startAnimation(anim);
        }
        final Bitmap thumbnailBitmap = attachmentManager.getAttachmentThumbnail(context, chatMessage);
        // The order matters: an error or cancel status wins over files on disk, and only then do
        // the files decide between loaded and default.
        if (messageStatus == ChatMessage.Status.AttachLoadingError) {
            viewHolder.showErrorState(chatMessage, R.string.download_failed_try_again, thumbnailBitmap);
        } else if (messageStatus == ChatMessage.Status.AttachLoadingCancel)
            viewHolder.showErrorState(chatMessage, R.string.download_canceled_try_again, thumbnailBitmap);
        else if (attachmentEncryptedFile.exists()) {
            // An encrypted copy with a decrypted copy beside it counts as fully downloaded, so the
            // status is raised to AttachDownloaded and saved.
            if (decryptedAttachment.exists()) {
                updateMessageStatus(chatMessage, ChatMessage.Status.AttachDownloaded);
            }
            viewHolder.showLoadedState(chatMessage, thumbnailBitmap);
        } else viewHolder.showDefaultState(chatMessage, thumbnailBitmap);

        // A controller exists only while a transfer for this attachment is running, so a row
        // rebound during a download shows the cancel view whatever was chosen above.
        viewHolder.loaderController = attachmentManager.getAttachmentLoaderController(attachment);
        if (viewHolder.loaderController != null) {
            viewHolder.showLoadingState(chatMessage, R.string.cancel_download, thumbnailBitmap);
        }

        // A decrypted file on disk means success, and the file is opened at once. Without that
        // file, a non-null error counts as a failed download. A null error returns the row to its
        // default state without an error.
        AttachmentManager.OnLoadFinishedListener onLoadFinishedListener = new AttachmentManager.OnLoadFinishedListener() {
            @Override
            public void onLoadFinished(AttachmentMetaInfo attachment, AttachmentMetaInfo thumbnailAttachment, String error) {
                // The check looks at the file on disk, not at error, so a decrypted copy that
                // exists counts as success even if an error string was passed.
                if (decryptedAttachment.exists()) {
                    finalHolder.showLoadedState(chatMessage, thumbnailBitmap);
                    if (attachmentActionListener != null)
                        attachmentActionListener.onAttachmentOpenRequest(decryptedAttachment, chatMessage.getAttachment().mimeType);
                    updateMessageStatus(chatMessage, ChatMessage.Status.AttachDownloaded);
                } else {
                    // Error states pass a null thumbnail, so the file type icon is shown in its
                    // place.
                    if (error != null) {
                        updateMessageStatus(chatMessage, ChatMessage.Status.AttachLoadingError);
                        finalHolder.showErrorState(chatMessage, R.string.download_failed_try_again, null);
                    } else {
                        // No file and no error puts the message back to Read and shows the
                        // download prompt again.
                        updateMessageStatus(chatMessage, ChatMessage.Status.Read);
                        finalHolder.showDefaultState(chatMessage, thumbnailBitmap);
                    }
                }

                notifyDataSetChanged();
            }
        };

        // One tap does one of three things, in this order: open the decrypted file if it exists,
        // cancel the transfer that is running, or start a new download.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paths outside the cache folders are never downloaded or opened; the message is
                // marked failed instead.
                if (!pathsInsideCache) {
                    updateMessageStatus(chatMessage, ChatMessage.Status.AttachLoadingError);
                    finalHolder.showErrorState(chatMessage, R.string.download_failed_try_again, thumbnailBitmap);
                    notifyDataSetChanged();
                    return;
                }
                // Looked up again at tap time, since a download may have started or ended after
                // the row was bound.
                AttachmentManager.AttachmentLoaderController loaderController =
                        attachmentManager.getAttachmentLoaderController(attachment);

                if (decryptedAttachment.exists()) {
                    if (attachmentActionListener != null)
                        attachmentActionListener.onAttachmentOpenRequest(decryptedAttachment, chatMessage.getAttachment().mimeType);
                    finalHolder.showLoadedState(chatMessage, thumbnailBitmap);
                } else {
                    // A running loader means this tap is a cancel; the status becomes
                    // AttachLoadingCancel, so the next bind shows the cancelled-retry text.
                    if (loaderController != null) {
                        updateMessageStatus(chatMessage, ChatMessage.Status.AttachLoadingCancel);
                        loaderController.cancelLoading();
                        finalHolder.showDefaultState(finalHolder.chatMessage, thumbnailBitmap);
                    } else {
                        // The status is set before the download starts, so a rebind during the
                        // transfer sees AttachDownloading.
                        updateMessageStatus(chatMessage, ChatMessage.Status.AttachDownloading);
                        finalHolder.showLoadingState(chatMessage, R.string.cancel_download, thumbnailBitmap);
                        // The returned controller is kept on the holder; the row's context is cast
                        // to Activity as the download call requires.
                        finalHolder.loaderController = attachmentManager.downloadAttachment((Activity) v.getContext(), attachment,
                                attachmentEncryptedFile, decryptedAttachment, onLoadFinishedListener);
                    }
                }

                // Redraws all rows so other rows bound to the same message pick up the new status.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    /**
     * Tells whether file lies under folder once both paths are resolved to canonical form, with
     * symbolic links and ".." parts removed.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            // The trailing separator stops a sibling folder that shares the prefix from passing:
            // with folder "/data/cache" and file "/data/cache2/x", the check compares against
            // "/data/cache/" and returns false.
            if (!folderPath.endsWith(File.separator))
                folderPath += File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the folder.
            return false;
        }
    }

    /**
     * Sets the status on the message at once so the next bind sees it, then saves it off the main
     * thread on the shared thread pool.
     */
    private void updateMessageStatus(final ChatMessage message, final ChatMessage.Status status) {
        // Destructed is final and never overwritten. A status equal to the current one starts no
        // save, so repeated binds do not queue repeated writes.
        if (message.getStatus() != ChatMessage.Status.Destructed && message.getStatus() != status) {
            message.setStatus(status);
            new AsyncTaskVoid() {
                @Override
                protected Void doInBackground(Void... params) {
                    history.updateMessageStatusAndSendStatus(message);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Chooses a row icon from the MIME type, falling back to a type looked up from the file name
     * when the type is null or empty.
     */
    private static int getAttachmentIconId(String mimeType, String fileName) {
        // Audio is the starting choice; it stays only for sound-file names or audio MIME types.
        int result = R.drawable.im_attachment_audio;
        if (mimeType == null || mimeType.isEmpty())
            mimeType = com.ipaulpro.afilechooser.utils.FileUtils.getMimeType(new File(fileName));
        if (!fileName.endsWith(Constants.SOUND_FILE_EXTENSION)) { // .m4a files always keep the audio icon
            // Example: "clip.mp4" with type "video/mp4" gets the video icon; "notes.txt" with
            // "text/plain" falls to the file icon; an unknown type that resolves to null also gets
            // the file icon.
            if (mimeType == null) result = R.drawable.im_attachment_file;
            else if (mimeType.startsWith("image")) result = R.drawable.im_attachment_image;
            else if (mimeType.startsWith("video")) result = R.drawable.im_attachment_video;
            else if (!mimeType.startsWith("audio")) result = R.drawable.im_attachment_file;
        }
        return result;
    }

    /**
     * Inserted at its date position; with the callbacks empty, a notifyDataSetChanged call is
     * needed before the row appears.
     */
    public void add(ChatMessage message) {
        chatMessages.add(message);
    }

    public void add(List<ChatMessage> messages) {
        chatMessages.addAll(messages);
    }

    /**
     * SortedList finds the entry by date and then by id.
     */
    public void remove(ChatMessage chatMessage) {
        chatMessages.remove(chatMessage);
    }

    public void removeAll() {
        chatMessages.clear();
    }

    /**
     * Replaces the stored message with a different instance that has the same date and id. If the
     * found entry is already this instance, or none matches, nothing changes.
     */
    public void update(ChatMessage chatMessage) {
        int position = chatMessages.indexOf(chatMessage);
        // updateItemAt re-sorts the entry if the new date orders it elsewhere.
        if (position != SortedList.INVALID_POSITION && chatMessages.get(position) != chatMessage)
            chatMessages.updateItemAt(position, chatMessage);
    }

    /**
     * Looks up the plain row's two text views once, so later binds skip findViewById.
     */
    private PlainViewHolder createPlainViewHolder(View convertView) {
        PlainViewHolder viewHolder = new PlainViewHolder();
        viewHolder.txtMessage = (TextView) (convertView.findViewById(R.id.txtMessage));
        viewHolder.txtInfo = (TextView) (convertView.findViewById(R.id.txtInfo));
        return viewHolder;
    }

    /**
     * Looks up every attachment row view once. The outgoing and incoming layouts must both define
     * all these ids.
     */
    private AttachmentViewHolder createAttachmentViewHolder(View convertView) {
        AttachmentViewHolder viewHolder = new AttachmentViewHolder();
        viewHolder.chatAttachmentInfoText = (TextView) convertView.findViewById(R.id.chat_attachment_info_text);
        viewHolder.chatAttachmentTimeInfo = (TextView) convertView.findViewById(R.id.chat_attachment_time_Info);
        viewHolder.chatAttachmentWhiteBackground = convertView.findViewById(R.id.chat_attachment_white_background);
        viewHolder.chatAttachmentIcon = (ImageView) convertView.findViewById(R.id.chat_attachment_icon);
        viewHolder.chatAttachmentThumb = (ImageView) convertView.findViewById(R.id.chat_attachment_thumb);
        viewHolder.chatAttachmentVideoPlayIcon = (ImageView) convertView.findViewById(R.id.chat_attachment_video_play_icon);
        viewHolder.downloadProgressBar = (LinearLayout) convertView.findViewById(R.id.chat_attachment_progress_bar);
        return viewHolder;
    }

    /**
     * Holds a plain row's views. The two methods restyle the bubble, because recycled rows keep
     * whatever style they last had.
     */
    private static class PlainViewHolder {
        public TextView txtMessage = null;
        public TextView txtInfo = null;

        /**
         * Replaces the text that the caller has just set with the destructed notice, and picks the
         * outgoing or incoming destructed background.
         */
        public void showDestructedState(ChatMessage chatMessage) {
            txtMessage.setText(R.string.destructed_message_text);
            txtMessage.setTextColor(Color.WHITE);
            if (chatMessage.isOutgoingMessage()) {
                txtMessage.setBackground(ActivityCompat.getDrawable(txtMessage.getContext(), R.drawable.message_out_destructed_background));
            } else
                txtMessage.setBackground(ActivityCompat.getDrawable(txtMessage.getContext(), R.drawable.message_in_destructed_background));
        }

        /**
         * The white color is a first value that both branches then replace: outgoing bubbles use
         * the light text color, incoming ones the platform primary light text color.
         */
        public void setupDefaultState(ChatMessage chatMessage) {
            txtMessage.setTextColor(Color.WHITE);
            if (chatMessage.isOutgoingMessage()) {
                txtMessage.setBackground(ActivityCompat.getDrawable(txtMessage.getContext(), R.drawable.message_out_background));
                txtMessage.setTextColor(ActivityCompat.getColor(txtMessage.getContext(), R.color.gm_text_light));
            } else {
                txtMessage.setBackground(ActivityCompat.getDrawable(txtMessage.getContext(), R.drawable.message_in_background));
                txtMessage.setTextColor(ActivityCompat.getColor(txtMessage.getContext(), android.R.color.primary_text_light));
            }
        }
    }

    /**
     * Holds an attachment row's views, the message the row last showed and, while a transfer runs,
     * its loader controller. Each show method sets every shared view it uses, so any state can
     * follow any other on a recycled row.
     */
    private static class AttachmentViewHolder {
        /**
         * Set while a row is bound to a running upload or download and when a tap starts a
         * download; stays non-null after the loader ends until the row is rebound.
         */
        public AttachmentManager.AttachmentLoaderController loaderController = null;
        public TextView chatAttachmentInfoText = null;
        public TextView chatAttachmentTimeInfo = null;
        public View chatAttachmentWhiteBackground = null;
        public ImageView chatAttachmentIcon = null;
        public ImageView chatAttachmentThumb = null;
        public ImageView chatAttachmentVideoPlayIcon = null;
        public LinearLayout downloadProgressBar = null;
        /**
         * Set by each show method and by the bind code, so it holds the message the row last drew.
         */
        public ChatMessage chatMessage = null;

        /**
         * Prompt before any transfer: a send or download label by direction and type, plus a
         * thumbnail or a type icon.
         */
        public void showDefaultState(final ChatMessage msg, Bitmap thumbnailBitmap) {
            setupMessageTime(msg);
            chatAttachmentInfoText.setText(getDefaultAttachmentTextID(msg));
            chatAttachmentInfoText.setTextColor(ActivityCompat.getColor(chatAttachmentInfoText.getContext(), R.color.gm_chat_outgoing_background));
            // Without a thumbnail the type icon sits on the white backing; with one the thumbnail
            // fills the row, and the play icon marks video.
            if (thumbnailBitmap == null) {
                chatAttachmentIcon.setVisibility(View.VISIBLE);
                chatAttachmentIcon.setImageResource(getAttachmentIconId(msg.getAttachment().mimeType, msg.getAttachment().name));
                chatAttachmentThumb.setVisibility(View.GONE);
                chatAttachmentVideoPlayIcon.setVisibility(View.GONE);
                chatAttachmentWhiteBackground.setVisibility(View.VISIBLE);
            } else {
                chatAttachmentIcon.setVisibility(View.GONE);
                chatAttachmentThumb.setVisibility(View.VISIBLE);
                chatAttachmentThumb.setImageBitmap(thumbnailBitmap);
                chatAttachmentWhiteBackground.setVisibility(View.GONE);
                chatAttachmentVideoPlayIcon.setVisibility(msg.getAttachment().attachmentType == AttachmentMetaInfo.AttachmentType.VIDEO ?
                        View.VISIBLE : View.GONE);
            }

            downloadProgressBar.setVisibility(View.GONE);
            chatMessage = msg;
        }

        /**
         * Shows the progress bar with the given label, such as a cancel text, and hides both icons
         * so only the thumbnail or the white backing stays under it.
         */
        public void showLoadingState(final ChatMessage msg, int textVisibleId, Bitmap thumbnailBitmap) {
            setupMessageTime(msg);
            chatAttachmentInfoText.setText(textVisibleId);
            chatAttachmentInfoText.setTextColor(ActivityCompat.getColor(chatAttachmentInfoText.getContext(), R.color.gm_chat_outgoing_background));
            chatAttachmentIcon.setVisibility(View.GONE);
            chatAttachmentVideoPlayIcon.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.VISIBLE);

            if (thumbnailBitmap == null) {
                chatAttachmentWhiteBackground.setVisibility(View.VISIBLE);
                chatAttachmentThumb.setVisibility(View.GONE);
            } else {
                chatAttachmentWhiteBackground.setVisibility(View.GONE);
                chatAttachmentThumb.setVisibility(View.VISIBLE);
                chatAttachmentThumb.setImageBitmap(thumbnailBitmap);
            }

            chatMessage = msg;
        }

        /**
         * Ready to use: the label reads listen for audio and view for every other type.
         */
        public void showLoadedState(final ChatMessage msg, Bitmap thumbnailBitmap) {
            setupMessageTime(msg);
            chatAttachmentInfoText.setText(msg.getAttachment().attachmentType == AttachmentMetaInfo.AttachmentType.AUDIO ?
                    R.string.listen : R.string.view);
            chatAttachmentInfoText.setTextColor(ActivityCompat.getColor(chatAttachmentInfoText.getContext(), R.color.gm_chat_outgoing_background));
            if (thumbnailBitmap == null) {
                chatAttachmentIcon.setVisibility(View.VISIBLE);
                chatAttachmentIcon.setImageResource(getAttachmentIconId(msg.getAttachment().mimeType, msg.getAttachment().name));
                chatAttachmentThumb.setVisibility(View.GONE);
                chatAttachmentVideoPlayIcon.setVisibility(View.GONE);
                chatAttachmentWhiteBackground.setVisibility(View.VISIBLE);
            } else {
                chatAttachmentIcon.setVisibility(View.GONE);
                chatAttachmentThumb.setVisibility(View.VISIBLE);
                chatAttachmentThumb.setImageBitmap(thumbnailBitmap);
                chatAttachmentWhiteBackground.setVisibility(View.GONE);
                chatAttachmentVideoPlayIcon.setVisibility(msg.getAttachment().attachmentType == AttachmentMetaInfo.AttachmentType.VIDEO ?
                        View.VISIBLE : View.GONE);
            }
            downloadProgressBar.setVisibility(View.GONE);
            chatMessage = msg;
        }

        /**
         * Shows the given text in the negative color, with the same icon or thumbnail rules as the
         * default state.
         */
        public void showErrorState(ChatMessage msg, int messageId, Bitmap thumbnailBitmap) {
            setupMessageTime(msg);
            // The string is run through Html.fromHtml, so markup inside the resource is shown as
            // formatting.
            chatAttachmentInfoText.setText(Html.fromHtml(chatAttachmentInfoText.getContext().getString(messageId)));
            chatAttachmentInfoText.setTextColor(ActivityCompat.getColor(chatAttachmentInfoText.getContext(), R.color.gm_negative_color));

            if (thumbnailBitmap == null) {
                chatAttachmentWhiteBackground.setVisibility(View.VISIBLE);
                chatAttachmentIcon.setVisibility(View.VISIBLE);
                chatAttachmentIcon.setImageResource(getAttachmentIconId(msg.getAttachment().mimeType, msg.getAttachment().name));
                chatAttachmentThumb.setVisibility(View.GONE);
                chatAttachmentVideoPlayIcon.setVisibility(View.GONE);
            } else {
                chatAttachmentIcon.setVisibility(View.GONE);
                chatAttachmentThumb.setVisibility(View.VISIBLE);
                chatAttachmentThumb.setImageBitmap(thumbnailBitmap);
                chatAttachmentWhiteBackground.setVisibility(View.GONE);
                chatAttachmentVideoPlayIcon.setVisibility(msg.getAttachment().attachmentType == AttachmentMetaInfo.AttachmentType.VIDEO ?
                        View.VISIBLE : View.GONE);
            }
            downloadProgressBar.setVisibility(View.GONE);
            chatMessage = msg;
        }

        /**
         * Every state shows the message time, since the view's previous text may belong to another
         * message.
         */
        private void setupMessageTime(ChatMessage msg) {
            chatAttachmentTimeInfo.setText(msg.getDateString(chatAttachmentTimeInfo.getContext()));
        }

        /**
         * Outgoing attachments get send labels and incoming ones download labels, each picked by
         * audio, video or image type, with a generic file label for all other types.
         */
        private int getDefaultAttachmentTextID(ChatMessage message) {
            int resultID;
            if (message.isOutgoingMessage()) {
                switch (message.getAttachment().attachmentType) {
                    case AUDIO:
                        resultID = R.string.send_sound_file;
                        break;
                    case VIDEO:
                        resultID = R.string.send_video_file;
                        break;
                    case IMAGE:
                        resultID = R.string.send_image_file;
                        break;
                    default:
                        resultID = R.string.send_file;
                        break;
                }
            } else {
                switch (message.getAttachment().attachmentType) {
                    case AUDIO:
                        resultID = R.string.download_sound_file;
                        break;
                    case VIDEO:
                        resultID = R.string.download_video_file;
                        break;
                    case IMAGE:
                        resultID = R.string.download_image_file;
                        break;
                    default:
                        resultID = R.string.download_file;
                        break;
                }

            }

            return resultID;
        }

    }

    /**
     * Callbacks from attachment rows to the screen that hosts the list.
     */
    public interface OnAttachmentActionListener {
        /**
         * Called on each tap of an outgoing attachment row; the adapter refreshes the list right
         * after.
         */
        public void onAttachmentClicked(ChatMessage msg);

        /**
         * Called with the decrypted file and its MIME type when an incoming attachment is tapped
         * while already decrypted, or when a download finishes and the decrypted file exists.
         */
        public void onAttachmentOpenRequest(File attachment, String mimeType);
    }

}
