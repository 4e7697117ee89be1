/*
 * Shows one conversation with a contact or a comma-separated group, encrypts outgoing text and
 * attachments for the chat recipients, sends them through a Smack chat, and keeps the message list
 * in step with the shared chat history. onCreate reads the contact extras, builds the recipient
 * list, wires the controls in initControls and registers the activity as a history listener.
 * loadNewChatMessages pages stored messages into the adapter from a background task, and
 * pull-to-refresh requests older pages. Recorded audio, camera captures and picked files all pass
 * through onActivityResult and attachFile to uploadAttachment. There a placeholder message waits
 * in status AttachUploading until getOnLoadFinishedListener marks it uploaded and
 * sendMessageWithAttachmentWhenAttachmentWasUploaded encrypts and sends it. History callbacks post
 * their adapter changes to the UI thread with runOnUiThread.
 */
package com.vellemex.ghostapp.activities;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.activities.base.BaseActionBarActivity;
import com.vellemex.ghostapp.adapters.ChatAdapter;
import com.vellemex.ghostapp.chat.AttachmentManager;
import com.vellemex.ghostapp.chat.ChatMessage;
import com.vellemex.ghostapp.chat.ChatsHistory;
import com.vellemex.ghostapp.chat.interfaces.HistoryListener;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.common.AsyncTaskVoid;
import com.vellemex.ghostapp.common.AudioRecorder;
import com.vellemex.ghostapp.common.FileUtils;
import com.vellemex.ghostapp.common.UICommon;
import com.vellemex.ghostapp.common.Utils;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.controllers.ChatController;
import com.vellemex.ghostapp.controllers.ContactManager;
import com.vellemex.ghostapp.controllers.PermissionManager;
import com.vellemex.ghostapp.notifications.NotificationManager;
import com.vellemex.ghostapp.sdk.AttachmentMetaInfo;
import com.vellemex.ghostapp.sdk.ClientSession;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;
import com.vellemex.ghostapp.sdk.Mail;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.Chat;

public class ChatActivity extends BaseActionBarActivity implements HistoryListener, ChatAdapter.OnAttachmentActionListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Child indexes inside recordViewAnimation: index 0 holds the normal attachment buttons, and
     * RECORD_TIME_VIEW_ID (1) holds the running record timer shown while the microphone button is
     * held.
     */
    private static final int ATTACHMENT_FIRE_BUTTONS_VIEW_ID = 0;
    private static final String AUDIO_FILE_EXTENSION = ".m4a";
    private static final String AUDIO_FILE_PREFIX = "REC_";
    /**
     * Intent extra keys that callers must use when starting this activity; the contact id may list
     * several ids joined by ", ", and the title and avatar path are optional.
     */
    public static final String EXTRA_CONTACT_ID = "contact_id";
    public static final String EXTRA_CONTACT_TITLE = "contact_tilte";
    public static final String EXTRA_CONTACT_AVATAR_PATH = "contact_avatar";
    /**
     * Size limit in bytes compared against File.length() in uploadAttachment; the check is a
     * strict greater-than, so a file of exactly 20,000,000 bytes is still accepted and one of
     * 20,000,001 bytes is refused with a toast.
     */
    private static final int MAX_ATTACHMENT_SIZE = 20_000_000;
    private static final String PHOTO_FILE_EXTENSION = ".jpg";
    private static final String PHOTO_FILE_PREFIX = "IMG_";
    private static final int RECORD_TIME_VIEW_ID = 1;
    /**
     * Request codes for startActivityForResult. REQUEST_PHOTO_CAPTURE serves both photo and video
     * capture, and REQUEST_FILE_CHOOSER is also passed when recorded audio is fed straight into
     * onActivityResult.
     */
    private static final int REQUEST_FILE_CHOOSER = 6436;
    private static final int REQUEST_PHOTO_CAPTURE = 6240;
    /**
     * The avatar corner radius is the larger side divided by this factor; a 100 px avatar gets a
     * radius of 80 px, which is more than half its side, so the corners meet and the icon is drawn
     * round.
     */
    public static final float ROUND_IMAGE_SCALE_FACTOR = 1.25f;
    /**
     * Given as the intent type for recorded audio, so onActivityResult skips its MIME lookup for
     * these files.
     */
    private static final String SOUND_FILE_MIME_TYPE = "audio/aac";
    private static final String VIDEO_FILE_EXTENSION = ".mp4";
    private static final String VIDEO_FILE_PREFIX = "VID_";

    /**
     * Page size for loadNewChatMessages: at least this many messages are read per request unless
     * fewer remain in the history.
     */
    private static int MIN_MSG_COUNT_LOAD_PER_REQUEST = 20;
    /**
     * Child indexes inside sendMicrophoneAnimator; the text watcher shows the send button only
     * while the field holds non-blank text.
     */
    private static int VIEW_ANIMATOR_INDEX_MICROPHONE = 0;
    private static int VIEW_ANIMATOR_INDEX_SEND = 1;

    private static final String LOG_TAG = ChatActivity.class.getSimpleName();

    private ChatAdapter adapter;
    /**
     * Wall-clock time in ms when recording started; stopAudioRecord treats anything shorter than
     * 1000 ms as a tap and discards the file.
     */
    private long audioCapturingStartTime;
    private ImageButton buttonRecordAudio;
    private TextView chatRecordError;
    private View chatAttachmentMenu = null;
    private EditText messageEditText;
    private ListView messagesContainer;
    private TextView recordTimeTextView = null;
    private ViewAnimator recordViewAnimation = null;
    private ViewAnimator sendMicrophoneAnimator = null;
    private View sendButtonView = null;
    /**
     * Distance in pixels the record button must be dragged left to cancel a recording; onCreate
     * sets it to half the smaller screen side.
     */
    private float slideLengthToCancelAudioRecording;
    private SwipeRefreshLayout swipeRefreshLayout = null;

    /**
     * Raw id from the intent, possibly several ids joined by ", "; it is also the key for history
     * queries and the per-contact cache folders.
     */
    private String contactId = null;
    private String contactTitle = null;
    private ApplicationPreferences preferences = null;
    private ChatController chatController = null;
    private ClientSession clientSession = null;
    /**
     * Stays null when the chat controller is missing or not initialized, and onDestroy skips the
     * chat cleanup in that case.
     */
    private Chat chat = null;
    private AttachmentManager chatAttachmentManager = null;
    private PermissionManager permissionManager = null;

    /** Contact names of the chat without their domains */
    private Vector<String> recipients = new Vector<>();
    /**
     * Auto-destruct time stamped onto every outgoing message; onResume refreshes it from the
     * preferences, which hold it in milliseconds.
     */
    private int autodestructSeconds = 0;

    private AudioRecorder recorder = null;
    /**
     * File written by the hold-to-record button; a new one is created for each press in
     * startAudioRecord.
     */
    private File outputAudioFile = null;
    /**
     * Target file for camera, video and menu audio capture; it is assigned before the permission
     * request so onActivityResult can read it back for REQUEST_PHOTO_CAPTURE.
     */
    private File outputCapturedFile = null;
    /**
     * Created while the activity is constructed on the main thread, so its posted runnables touch
     * views on that thread; it clears the "hold to record" hint after 5 seconds.
     */
    private Handler uiEventsHandler = new Handler();

    /**
     * At most one history paging task runs at a time: loadNewChatMessages ignores new requests
     * while this one is RUNNING, and onDestroy cancels it.
     */
    private AsyncTaskVoid currentUpdateTask = null;

    /**
     * Setup order matters: the intent extras and recipients come first, then the client session
     * used by encryptMessage, the layout, the action bar icon, and finally the controls, which
     * need the chat controller to exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Kryptos.logd(LOG_TAG, "ChatActivity is run");

        contactId = getIntent().getStringExtra(EXTRA_CONTACT_ID);
        contactTitle = getIntent().getStringExtra(EXTRA_CONTACT_TITLE);

        // With no title extra the raw contact id, possibly a comma-separated list, is shown as the
        // title.
        if (contactTitle == null) {
            setTitle(contactId);
        } else {
            setTitle(contactTitle);
        }

        // Splits a group id on ", " and strips the domain from each part; for example "a@x, b@y"
        // gives the two recipients that encryptMessage encrypts for.
        if (contactId != null) {
            for (String contact : contactId.split(", ")) {
                contact = Utils.removeContactDomain(contact);
                recipients.add(contact);
            }
        }

        // finish() only schedules the activity to close; the rest of onCreate still runs after a
        // failed session lookup.
        try {
            clientSession = ApplicationController.getInstance().getClient().getClientSession();
        } catch (GhostmailException ex) {
            Kryptos.loge(LOG_TAG, "Failed to get connection client", ex);
            finish();
        }

        chatAttachmentManager = AttachmentManager.getInstance(this);

        Kryptos.logd(LOG_TAG, "Chatting is activated");

        permissionManager = new PermissionManager(this);

        // The layout must be inflated before initControls looks up its views.
        setContentView(R.layout.activity_chat);

        String avatarFilePath = getIntent().getStringExtra(EXTRA_CONTACT_AVATAR_PATH);
        ActionBar actionBar = getSupportActionBar();
        // Specify a custom icon
        actionBar.setDisplayUseLogoEnabled(true);
        // The icon is scaled to a square avatar_round_image_size before rounding, so avatars of
        // any aspect ratio end up the same size in the bar.
        actionBar.setDisplayShowHomeEnabled(true);
        int imageSize = getResources().getDimensionPixelSize(R.dimen.avatar_round_image_size);
        if (avatarFilePath != null && !avatarFilePath.isEmpty()) {
            Kryptos.logd(LOG_TAG, "Avatar is found and applied");
            Bitmap avatar = BitmapFactory.decodeFile(avatarFilePath);
            avatar = Bitmap.createScaledBitmap(avatar, imageSize, imageSize, true);
            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(), avatar);
            rounded.setAntiAlias(true);
            rounded.setCornerRadius(Math.max(avatar.getWidth(), avatar.getHeight()) / ROUND_IMAGE_SCALE_FACTOR );
            rounded.setGravity(Gravity.START);
            actionBar.setIcon(rounded);
        }  else {
            // Without an avatar file, ContactManager draws a text avatar from the contact title at
            // the same size.
            Bitmap avatar = ContactManager.getTextAvatar(this, contactTitle, imageSize);
            actionBar.setIcon(new BitmapDrawable(getResources(), avatar));
        }

        chatController = ApplicationController.getInstance().getChatController();

        // Controls, recorder and history binding are set up only when a chat controller exists; if
        // initControls throws while loading history, onCreate returns early and the rest of this
        // block is skipped.
        if (chatController != null) {
            try {
                initControls();
            } catch (GhostmailException ex) {
                return;
            }

            preferences = ApplicationPreferences.getInstance(this);

            // half of the smaller screen side
            slideLengthToCancelAudioRecording = getResources().getDisplayMetrics().heightPixels;
            if (slideLengthToCancelAudioRecording > getResources().getDisplayMetrics().widthPixels)
                slideLengthToCancelAudioRecording = getResources().getDisplayMetrics().widthPixels;
            // For a 1080 × 1920 screen the smaller side is 1080, so a drag of more than 540 px
            // cancels the recording.
            slideLengthToCancelAudioRecording /= 2;

            // The chat and the history listener are created only once the controller is
            // initialized; otherwise chat stays null and sendMessage has no chat to send through.
            if (chatController != null && chatController.isInitialized()) {
                chat = chatController.requestChatWithContact(contactId);
                try {
                    // Registering makes onHistoryChanged and the other HistoryListener callbacks
                    // fire for this activity until onDestroy removes it; a failure here is
                    // ignored.
                    chatController.getChatsHistory().addHistoryListener(this);
                } catch (GhostmailException ex) {
                }

                // Records which contact's chat is on screen; onDestroy resets it to null.
                chatController.setCurrentChatContactID(contactId);
            }
            recorder = new AudioRecorder();

            // Clipping is turned off up the whole parent chain so the record button, scaled to 2.5
            // times its size while recording, can draw outside the message bar, and the CHANGING
            // transition animates size changes inside the bar.
            RelativeLayout chatBar = (RelativeLayout) findViewById(R.id.chat_message_bar);
            disableClipOnParents(chatBar);
            chatBar.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }
    }

    /**
     * Walks from the given view up to the root, turning off child clipping on every ViewGroup on
     * the way; the recursion stops once a parent is not a View, which is the case at the top of
     * the view hierarchy.
     */
    private void disableClipOnParents(View v) {
        if (v instanceof ViewGroup)
            ((ViewGroup) v).setClipChildren(false);
        if (v.getParent() != null && v.getParent() instanceof View)
            disableClipOnParents((View) v.getParent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (preferences != null) {
            // Converts the stored milliseconds to whole seconds, truncating: 30000 ms gives 30
            // seconds and 1500 ms gives 1 second.
            autodestructSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(preferences.getChatAutodestructTime());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause marks all of this contact's messages as read, so messages that arrive while
        // the chat is open do not stay unread.
        markAllUnreadMessagesAsRead();
    }

    @Override
    protected void onDestroy() {
        // Releases the chat, listener and current-contact mark only when onCreate set them up.
        if (chat != null) {
            chat.close();
            try {
                chatController.getChatsHistory().removeHistoryListener(this);
            } catch (GhostmailException ex) {};
            chatController.setCurrentChatContactID(null);
        }
        // Before the decrypted cache folder is deleted in the background, the files that the
        // attachment manager still reports as uploading are passed along with it.
        chatAttachmentManager.clearMapFromOldTasks();
        List<File> uploadingFiles = chatAttachmentManager.getUploadingFiles();
        File decryptedFolder = FileUtils.getDecryptedCacheFolder(this);
        FileUtils.deleteDirectoryAsync(decryptedFolder, uploadingFiles);

        // cancel(true) stops the paging loop, which checks isCancelled() before each page.
        if (currentUpdateTask != null)
            currentUpdateTask.cancel(true);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Opens the email composer with the chat's contact id as the only address; a failure to
        // get the email manager is only logged.
        if (id == R.id.create_email) {
            try {
                Mail mail = new Mail();
                mail.to.add(contactId);
                ApplicationController.getInstance().getEmailManager().composeEmail(this, mail);
            } catch (GhostmailException ex) {
                Kryptos.logd(LOG_TAG, "Error: " + ex.getMessage(), ex);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks every message of the contact as read in the shared history; the caught
     * NullPointerException covers onPause when no chat controller was found in onCreate.
     */
    private void markAllUnreadMessagesAsRead() {
        try {
            chatController.getChatsHistory().markAllMessagesAsRead(contactId);
        } catch (GhostmailException ex) {
            Kryptos.logd(LOG_TAG, "Cannot update history: " + ex.getMessage(), ex);
        } catch (NullPointerException ex) {}
    }

    /**
     * The swipe layout and list must be found before loadHistory, which sets the adapter on the
     * list and posts the first load to the swipe layout; sendMicrophoneAnimator is assigned last,
     * and the text watcher uses it only once text changes.
     */
    private void initControls() throws GhostmailException {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_chat_msg_list);
        swipeRefreshLayout.setOnRefreshListener(this);
        chatRecordError = (TextView) findViewById(R.id.chat_record_error);
        messagesContainer = (ListView) findViewById(R.id.chat_messages_container);
        registerForContextMenu(messagesContainer);
        messageEditText = (EditText) findViewById(R.id.chat_message_edit);

        loadHistory();

        messageEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // onKey runs for both the down and the up event of Enter; the first call sends and
                // clears the field, and the second finds it empty and returns false.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    return sendMessage();
                }
                return false;
            }
        });

        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String msg = s.toString();

                // A newline in the text, for example from a paste, sends the message at once;
                // sendMessage clears the field, which calls this watcher again with empty text and
                // shows the microphone.
                if (msg.indexOf('\n') >= 0) {
                    sendMessage();
                    sendMicrophoneAnimator.setDisplayedChild(VIEW_ANIMATOR_INDEX_MICROPHONE);
                } else if (msg.trim().isEmpty()) {
                    sendMicrophoneAnimator.setDisplayedChild(VIEW_ANIMATOR_INDEX_MICROPHONE);
                } else {
                    sendMicrophoneAnimator.setDisplayedChild(VIEW_ANIMATOR_INDEX_SEND);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The keyboard action button sends too; the return value reports whether a non-blank
        // message was actually sent.
        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                return sendMessage();
            }
        });

        chatAttachmentMenu = findViewById(R.id.chat_attachment_menu);
        initChatAttachmentMenuButtons();
        // Opening the attachment menu hides the keyboard first so the menu is not covered by it.
        findViewById(R.id.chat_attach_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UICommon.hideKeyboard(v);
                chatAttachmentMenu.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.chat_delete_completely).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteChatCompletely();
            }
        });

        // Hold-to-record: pressing starts a recording, dragging moves the button horizontally with
        // the finger, dragging far enough left cancels and deletes the recording, and releasing
        // stops it and sends the file.
        buttonRecordAudio = (ImageButton) findViewById(R.id.chat_record_sound);
        buttonRecordAudio.setOnTouchListener(new View.OnTouchListener() {
            // Set once a drag has cancelled the recording, so the remaining move and up events of
            // that gesture are ignored; it is reset only when a later press starts recording.
            boolean recordingFinished = false;
            float dx, startXPos;

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (recordingFinished)
                        return false;
                    // The release stops the recording, fires the click for accessibility, and
                    // slides the button back to where the press began.
                    stopAudioRecord();
                    v.performClick();
                    buttonRecordAudio.animate().x(startXPos).setDuration(200).start();
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // initial position of the a button
                    // (Have to memorize this, as we are going to move the button)
                    startXPos = buttonRecordAudio.getX();
                    // and positional difference between current raw
                    // x location of your finger and button's x location
                    dx = buttonRecordAudio.getX() - event.getRawX();

                    // Without the audio permission the press only asks for it and nothing is
                    // recorded; the user has to press again once it is granted.
                    if (permissionManager.isPermissionGranted(PermissionManager.PERMISSIONS_REQUEST_ACCESS_AUDIO))
                    {
                        startAudioRecord();
                        recordingFinished = false;
                    } else {
                        permissionManager.requestPermission(PermissionManager.PERMISSIONS_REQUEST_ACCESS_AUDIO, null);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (recordingFinished)
                        return false;

                    // dx keeps the finger's offset on the button: with the button at x 900 and the
                    // finger at raw x 950, dx is -50, so moving the finger to 700 puts the button
                    // at 650.
                    buttonRecordAudio.animate()
                            .x(event.getRawX() + dx)
                            .setDuration(0)
                            .start();

                    float curX = buttonRecordAudio.getX();

                    // With the button starting at x 900 and a cancel distance of 540 px, the
                    // recording is dropped once the button is left of x 360.
                    if (startXPos - curX > slideLengthToCancelAudioRecording) {
                        recordingFinished = true;
                        deleteAudioRecord();

                        buttonRecordAudio.animate()
                                .x(startXPos)
                                .setDuration(200)
                                .start();
                        // Returning false after a cancel lets the rest of the gesture pass through
                        // without this listener.
                        return false;
                    }
                }
                return true;
            }
        });

        sendButtonView = findViewById(R.id.send_image_button);
        sendButtonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMessage();
            }
        });

        recordTimeTextView = (TextView) findViewById(R.id.record_time_label);
        recordViewAnimation = (ViewAnimator) findViewById(R.id.record_timer_view_animator);
        sendMicrophoneAnimator = (ViewAnimator) findViewById(R.id.send_or_microphone_view_animator);
    }

    /**
     * One listener serves the menu background and all four items; each click closes the menu
     * first, and a tap on the background matches no case, so it only closes the menu.
     */
    private void initChatAttachmentMenuButtons() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatAttachmentMenu.setVisibility(View.GONE);
                switch (v.getId()) {
                    case R.id.chat_attach_menu_gallery:
                        // The gallery choice accepts any MIME type, so documents and other files
                        // can also be attached; the picker runs only once storage permission is
                        // granted.
                        permissionManager.requestPermission(PermissionManager.PERMISSIONS_REQUEST_ACCESS_EXTERNAL_STORAGE, new PermissionManager.OnPermissionAllowedActionListener() {
                            @Override
                            public void performAction() {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("*/*"); // not only images
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                startActivityForResult(Intent.createChooser(intent, getString(R.string.select_a_file)), REQUEST_FILE_CHOOSER);
                            }
                        });
                        break;
                    case R.id.chat_attach_menu_photo:
                        // Photo, video and menu audio files are named by date inside the contact's
                        // unsent cache folder; after a successful upload getOnLoadFinishedListener
                        // moves them from there to the decrypted cache folder.
                        outputCapturedFile = new File(FileUtils.getUnsentCacheFolder(ChatActivity.this, contactId), FileUtils.generateDateFileName(PHOTO_FILE_PREFIX, PHOTO_FILE_EXTENSION));
                        permissionManager.requestPermission(PermissionManager.PERMISSIONS_REQUEST_ACCESS_CAMERA, new PermissionManager.OnPermissionAllowedActionListener() {
                            @Override
                            public void performAction() {
                                UICommon.capturePhoto(ChatActivity.this, outputCapturedFile, REQUEST_PHOTO_CAPTURE);
                            }
                        });
                        break;
                    case R.id.chat_attach_menu_video:
                        // Video capture reuses REQUEST_PHOTO_CAPTURE, so onActivityResult takes
                        // the file from outputCapturedFile for both.
                        outputCapturedFile = new File(FileUtils.getUnsentCacheFolder(ChatActivity.this, contactId), FileUtils.generateDateFileName(VIDEO_FILE_PREFIX, VIDEO_FILE_EXTENSION));
                        permissionManager.requestPermission(PermissionManager.PERMISSIONS_REQUEST_ACCESS_CAMERA, new PermissionManager.OnPermissionAllowedActionListener() {
                            @Override
                            public void performAction() {
                                UICommon.captureVideo(ChatActivity.this, outputCapturedFile, REQUEST_PHOTO_CAPTURE);
                            }
                        });
                        break;
                    case R.id.chat_attach_menu_audio:
                        // The recording dialog writes into outputCapturedFile; confirming it feeds
                        // that file into onActivityResult as if it had been picked, with the AAC
                        // type already set.
                        outputCapturedFile = new File(FileUtils.getUnsentCacheFolder(ChatActivity.this, contactId), FileUtils.generateDateFileName(AUDIO_FILE_PREFIX, AUDIO_FILE_EXTENSION));
                        permissionManager.requestPermission(PermissionManager.PERMISSIONS_REQUEST_ACCESS_AUDIO, new PermissionManager.OnPermissionAllowedActionListener() {
                            @Override
                            public void performAction() {
                                UICommon.showAudioRecordingDialog(ChatActivity.this, outputCapturedFile, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setDataAndType(Uri.fromFile(outputCapturedFile), SOUND_FILE_MIME_TYPE);
                                        onActivityResult(REQUEST_FILE_CHOOSER, Activity.RESULT_OK, intent);
                                    }
                                });
                            }
                        });
                        break;
                }
            }
        };

        chatAttachmentMenu.setOnClickListener(listener);
        findViewById(R.id.chat_attach_menu_gallery).setOnClickListener(listener);
        findViewById(R.id.chat_attach_menu_photo).setOnClickListener(listener);
        findViewById(R.id.chat_attach_menu_video).setOnClickListener(listener);
        findViewById(R.id.chat_attach_menu_audio).setOnClickListener(listener);
    }

    /**
     * Each recording gets a fresh date-named file; the recorder shows the elapsed time in
     * recordTimeTextView, and the device vibrates once recording has started.
     */
    private void startAudioRecord() {
        chatRecordError.setError(null);
        outputAudioFile = new File(FileUtils.getUnsentCacheFolder(this, contactId), FileUtils.generateDateFileName(AUDIO_FILE_PREFIX, AUDIO_FILE_EXTENSION));
        try
        {
            recorder.setProgressView(recordTimeTextView);
            recorder.setOutputFile(outputAudioFile);
            recorder.start();
            NotificationManager.vibrate(this, NotificationManager.VIBRATOR_PATTERN_SHORT);
            audioCapturingStartTime = System.currentTimeMillis();
        } catch (Exception ex) {
            Kryptos.loge(LOG_TAG, ex.getMessage(), ex);
            // A recorder that did not start counts as a tap, so nothing is sent.
            audioCapturingStartTime = System.currentTimeMillis();
            stopAudioRecord();
            return;
        }

        showAudioCapturingAnimation();
    }

    /**
     * Recordings under one second count as taps: the file is deleted, a "hold to record" hint is
     * shown for 5 seconds, and nothing is sent. Pressed at t=10,000 and released at t=10,600 gives
     * 600 ms, which is a tap.
     */
    private void stopAudioRecord() {
        if (System.currentTimeMillis() - audioCapturingStartTime < 1000) {
            FileUtils.safeDeleteFile(outputAudioFile);
            chatRecordError.requestFocus();
            chatRecordError.setError(getString(R.string.hold_to_record_release_to_send), new ColorDrawable(Color.TRANSPARENT));
            // Pending hint-clearing runnables are dropped first, so each new tap shows the hint
            // for a full 5 seconds.
            uiEventsHandler.removeCallbacksAndMessages(null);
            uiEventsHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    chatRecordError.setError(null);
                }
            }, 5000);

            deleteAudioRecord();
        } else {
            // Longer recordings are stopped off the main thread; the file is then handed to
            // onActivityResult on the UI thread, while the closing animation starts straight away
            // without waiting.
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        recorder.stop(true);
                        NotificationManager.vibrate(ChatActivity.this, NotificationManager.VIBRATOR_PATTERN_SHORT);
                    } catch (Exception ex) {}

                    if (outputAudioFile != null)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Intent intent = new Intent();
                                Uri fileUri = Uri.fromFile(outputAudioFile);
                                intent.setDataAndType(fileUri, SOUND_FILE_MIME_TYPE);
                                onActivityResult(REQUEST_FILE_CHOOSER, Activity.RESULT_OK, intent);
                            }
                        });
                    }
                }
            }.start();
            showFinishAudioCapturingAnimation();
        }
    }

    /**
     * Stops the recorder with false and deletes the recording and then its folder; File.delete on
     * a folder only succeeds when it is empty, so other unsent files keep it in place.
     */
    private void deleteAudioRecord() {
        if (recorder != null)
        {
            try {
                recorder.stop(false);
            } catch (Exception ex) {}
            if (outputAudioFile != null) {
                outputAudioFile.delete();
                outputAudioFile.getParentFile().delete();
            }
            showCancelAudioCapturingAnimation();
        }
    }

    /**
     * Slides the "slide to cancel" label in from 500 px to the right, slides the text field 500 px
     * left while fading it out, grows the record button by 1.5 to 2.5 times its size, and swaps in
     * the timer from the right.
     */
    private void showAudioCapturingAnimation()
    {
        View view = findViewById(R.id.chat_delete_audio_label);
        view.setAlpha(0);
        view.setTranslationX(500);
        view.animate().translationXBy(-500).alpha(1);

        messageEditText.setAlpha(1);
        messageEditText.setTranslationX(0);
        messageEditText.animate().translationXBy(-500).alpha(0);

        buttonRecordAudio.setScaleX(1);
        buttonRecordAudio.setScaleY(1);
        buttonRecordAudio.animate().scaleXBy(1.5f);
        buttonRecordAudio.animate().scaleYBy(1.5f);

        recordViewAnimation.setInAnimation(AnimationUtils.makeInAnimation(this, false));
        recordViewAnimation.setOutAnimation(AnimationUtils.makeOutAnimation(this, false));
        recordViewAnimation.setDisplayedChild(RECORD_TIME_VIEW_ID);
    }

    /**
     * Reverses the capture animation: the label leaves to the right, the text field comes back,
     * the button shrinks from 2.5 back to 1, and the attachment buttons return from the left.
     */
    private void showFinishAudioCapturingAnimation()
    {
        View view;
        view = findViewById(R.id.chat_delete_audio_label);
        view.setAlpha(1);
        view.setTranslationX(0);
        view.animate().translationXBy(500).alpha(0);

        messageEditText.setAlpha(0);
        messageEditText.setTranslationX(-500);
        messageEditText.animate().translationXBy(500).alpha(1);

        view = findViewById(R.id.chat_record_sound);
        view.setScaleX(2.5f);
        view.setScaleY(2.5f);
        view.animate().scaleXBy(-1.5f);
        view.animate().scaleYBy(-1.5f);

        recordViewAnimation.setInAnimation(AnimationUtils.makeInAnimation(this, true));
        recordViewAnimation.setOutAnimation(AnimationUtils.makeOutAnimation(this, true));
        recordViewAnimation.setDisplayedChild(ATTACHMENT_FIRE_BUTTONS_VIEW_ID);
    }

    /**
     * Same as the finish animation except that the label leaves to the left, in the direction of
     * the cancelling drag.
     */
    private void showCancelAudioCapturingAnimation()
    {
        View view;
        view = findViewById(R.id.chat_delete_audio_label);
        view.setAlpha(1);
        view.setTranslationX(0);
        view.animate().translationXBy(-500).alpha(0);

        messageEditText.setAlpha(0);
        messageEditText.setTranslationX(-500);
        messageEditText.animate().translationXBy(500).alpha(1);

        view = findViewById(R.id.chat_record_sound);
        view.setScaleX(2.5f);
        view.setScaleY(2.5f);
        view.animate().scaleXBy(-1.5f);
        view.animate().scaleYBy(-1.5f);

        recordViewAnimation.setInAnimation(AnimationUtils.makeInAnimation(this, true));
        recordViewAnimation.setOutAnimation(AnimationUtils.makeOutAnimation(this, true));
        recordViewAnimation.setDisplayedChild(ATTACHMENT_FIRE_BUTTONS_VIEW_ID);
    }

    /**
     * Only the OK button deletes; the cancel button has no listener and just dismisses the dialog.
     */
    private void deleteChatCompletely() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.delete_this_chat_forever)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteChatCompletelyImpl();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * The refresh spinner shows while the history is cleared in the background; the list itself is
     * emptied through the onAllMessagesRemoved callback, not here.
     */
    private void deleteChatCompletelyImpl() {
        swipeRefreshLayout.setRefreshing(true);
        new AsyncTaskVoid() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    chatController.getChatsHistory().removeAllMessages(contactId);
                } catch (GhostmailException ex) {
                    Kryptos.loge(LOG_TAG, "Cannot clear chat: " + ex.getMessage(), ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Copies the content behind the URI into the cache folder under the given name and uploads the copy. */
    private void getAttachmentFromContentStreamAsync(final Uri contentUri, final String fileName) {
        // Copies in the background while a progress dialog covers the screen, then uploads the
        // copy from onPostExecute on the UI thread.
        new AsyncTask<Void, Void, File>() {
            ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = UICommon.createProgressDialog(ChatActivity.this, R.string.please_wait, false);
                progressDialog.show();
            }

            @Override
            protected File doInBackground(Void... params) {
                try {
                    File cacheFolder = FileUtils.getCacheFolder(ChatActivity.this);
                    File file = new File(cacheFolder, fileName);
                    // The name comes from the content provider, so it is resolved first; a name
                    // such as "../../x" that points outside the cache folder yields null and
                    // nothing is copied or uploaded.
                    if (!isInsideFolder(cacheFolder, file)) {
                        Kryptos.loge(LOG_TAG, "Cannot attach content to mail: invalid file name");
                        return null;
                    }
                    InputStream is = getContentResolver().openInputStream(contentUri);
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(file));

                    // Copies in 64 KiB chunks until read() returns -1 at the end of the stream.
                    byte[] buffer = new byte[64 * 1024];
                    for (int readBytes = is.read(buffer); readBytes > 0; readBytes = is.read(buffer)) {
                        os.write(buffer, 0, readBytes);
                    }

                    os.close();
                    is.close();
                    return file;
                } catch (Exception ex) {
                    Kryptos.loge(LOG_TAG, "Cannot attach content to mail: " + ex.getMessage(), ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                // The dialog is dismissed whether or not the copy worked; a null file only skips
                // the upload.
                if (file != null)
                    uploadAttachment(file);
                progressDialog.dismiss();
            }
        }.execute();
    }

    /**
     * Uses a local File when the aFileChooser helper can map the URI to one; otherwise the content
     * is copied into the cache under the provider's display name, with an extension derived from
     * the MIME type appended when missing, so "photo" with image/jpeg becomes "photo.jpg".
     */
    private void attachFile(Uri uri, String mimeType) {
        File file = com.ipaulpro.afilechooser.utils.FileUtils.getFile(this, uri);
        String fileName = null;

        Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);

        if (returnCursor != null) {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            fileName = returnCursor.getString(nameIndex);
            returnCursor.close();
        }

        if (fileName == null && file != null)
            fileName = file.getName();

        if (file == null) {
            final String fileExtension = "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (!fileName.endsWith(fileExtension))
                fileName += fileExtension;
            getAttachmentFromContentStreamAsync(uri, fileName);
        } else {
            uploadAttachment(file);
        }
    }

    /**
     * Builds a placeholder outgoing message in status AttachUploading, adds a thumbnail for images
     * and videos, encrypts the attachment metadata with an empty body, stores it in the history,
     * and starts the upload on the UI thread with a listener that completes the send.
     */
    private void uploadAttachment(final File file) {
        if (file.length() > MAX_ATTACHMENT_SIZE) {
            Toast.makeText(this, R.string.error_chat_attachment_size_limit, Toast.LENGTH_LONG).show();
        } else {
            new AsyncTaskVoid() {
                @Override
                protected Void doInBackground(Void... params) {
                    final ChatMessage chatMessage = new ChatMessage();
                    final AttachmentMetaInfo attachment = AttachmentMetaInfo.createAttachmentFromFile(file);
                    if (attachment.attachmentType == AttachmentMetaInfo.AttachmentType.IMAGE
                            || attachment.attachmentType == AttachmentMetaInfo.AttachmentType.VIDEO) {
                        File thumbnailFile = chatAttachmentManager.createAttachmentThumbnailFile(ChatActivity.this, attachment, contactId);
                        if (thumbnailFile != null) {
                            AttachmentMetaInfo thumbnail = AttachmentMetaInfo.createAttachmentFromFile(thumbnailFile);
                            chatMessage.setThumbnailFile(thumbnailFile);
                            chatMessage.setThumbnail(thumbnail);
                        }
                    }

                    chatMessage.setStatus(ChatMessage.Status.AttachUploading);
                    chatMessage.setAttachment(attachment);
                    chatMessage.setContactId(contactId);
                    chatMessage.setIsOutgoingMessage(true);
                    chatMessage.setAutoDestructSeconds(autodestructSeconds);
                    chatMessage.setAttachmentFile(file);
                    chatMessage.setMessage("");
                    // The placeholder is stored marked as sent; the real send after the upload
                    // sets NotSent again until chat.sendMessage has returned.
                    chatMessage.setSendStatus(ChatMessage.SendStatus.Sent);
                    try {
                        String encryptedMessage = encryptMessage(chatMessage);
                        chatMessage.setMessage(encryptedMessage);
                        chatController.getChatsHistory().addMessage(chatMessage);
                    } catch (GhostmailException ex) {
                        Kryptos.loge(LOG_TAG, ex.getMessage());
                    } catch (KryptosException e) {
                        Kryptos.loge(LOG_TAG, "Cannot encrypt message", e);
                        showToastOnUiThread(e.getMessage(ChatActivity.this));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AttachmentManager.OnLoadFinishedListener listener = getOnLoadFinishedListener(chatMessage, true);
                            chatAttachmentManager.uploadAttachment(ChatActivity.this, chatMessage, listener);
                        }
                    });

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Missing files are ignored. When Utils.openContent cannot handle the file, .m4a files and
     * audio MIME types play in the in-app dialog and everything else goes to FileUtils.openFile.
     */
    @Override
    public void onAttachmentOpenRequest(final File file, final String mimeType) {
        if (file.exists()) {
            if (!Utils.openContent(this, file)) {
                if (file.getName().endsWith(AUDIO_FILE_EXTENSION) || (mimeType != null && mimeType.startsWith("audio"))) {
                    UICommon.showAudioPlayerDialog(this, file);
                } else {
                    FileUtils.openFile(this, file, mimeType);
                }
            }
        }
    }

    /**
     * The encrypted download lands in cache/<uuid> and the decrypted copy in
     * decrypted/<uuid>/<name>; both paths come from message metadata, so either resolving outside
     * its folder stops the download.
     */
    private void downloadAttachment(ChatMessage chatMessage, boolean openWhenFinish) {
        final AttachmentMetaInfo attachment = chatMessage.getAttachment();
        File cacheFolder = FileUtils.getCacheFolder(this);
        File cacheDecryptedFolder = FileUtils.getDecryptedCacheFolder(this);
        File decryptedAttachment = new File(cacheDecryptedFolder, attachment.uuid + File.separator + attachment.name);
        File attachmentEncryptedFile = new File(cacheFolder, attachment.uuid);

        if (!isInsideFolder(cacheDecryptedFolder, decryptedAttachment) || !isInsideFolder(cacheFolder, attachmentEncryptedFile)) {
            Kryptos.loge(LOG_TAG, "Cannot download attachment: invalid attachment name");
            return;
        }

        // The status is set to AttachDownloading before the download starts, so the finish
        // listener takes its download branch.
        chatMessage.setAttachmentFile(decryptedAttachment);
        chatMessage.setStatus(ChatMessage.Status.AttachDownloading);
        chatAttachmentManager.downloadAttachment(this, chatMessage.getAttachment(),
                attachmentEncryptedFile, decryptedAttachment,
                getOnLoadFinishedListener(chatMessage, openWhenFinish));
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links; the trailing separator
     * keeps "/c/dec" from matching "/c/dec2/f" and excludes the folder itself. Any IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Opens the local file when it already exists; otherwise downloads it and opens it when the
     * download completes.
     */
    private void downloadOrOpenAttachment(ChatMessage chatMessage) {
        final File file = chatMessage.getAttachmentFile();
        if (file != null && file.exists()) {
            onAttachmentOpenRequest(file, chatMessage.getAttachment().mimeType);
        } else {
            downloadAttachment(chatMessage, true);
        }
    }

    /**
     * A tap acts on the attachment's current status: finished attachments open, a running upload
     * or download is cancelled, and a second tap after a cancel or an error restarts the transfer.
     */
    @Override
    public void onAttachmentClicked(final ChatMessage chatMessage) {
        AttachmentMetaInfo attachment = chatMessage.getAttachment();
        switch (chatMessage.getStatus()) {
            case AttachUploaded:
            case AttachDownloaded:
            case Read:
                downloadOrOpenAttachment(chatMessage);
                break;
            case AttachUploading:
                // RequireUploading marks the upload as cancelled by the user; the next tap goes to
                // the RequireUploading case and starts it again.
                chatMessage.setStatus(ChatMessage.Status.RequireUploading);
                AttachmentManager.AttachmentLoaderController uploadController = chatAttachmentManager.getAttachmentLoaderController(attachment);
                if (uploadController != null && uploadController.isUploading()) {
                    uploadController.cancelLoading();
                }
                break;
            case AttachDownloading:
                chatMessage.setStatus(ChatMessage.Status.AttachLoadingCancel);
                if (!chatMessage.getAttachment().isSent()) {
                    AttachmentManager.AttachmentLoaderController downloadController = chatAttachmentManager.getAttachmentLoaderController(attachment);
                    if (downloadController != null) {
                        downloadController.cancelLoading();
                    }
                }
                break;
            case AttachLoadingError:
                // An unsent attachment that failed is uploaded again from its local file when that
                // file still exists; a sent one is downloaded again instead.
                if (!chatMessage.getAttachment().isSent()) {
                    File file = chatMessage.getAttachmentFile();
                    if (file.exists()) {
                        chatMessage.setStatus(ChatMessage.Status.AttachUploading);
                        AttachmentManager.OnLoadFinishedListener listener = getOnLoadFinishedListener(chatMessage, true);
                        chatAttachmentManager.uploadAttachment(this, chatMessage, listener);
                    }
                } else {
                    downloadOrOpenAttachment(chatMessage);
                }
                break;
            case RequireUploading:
                chatMessage.setStatus(ChatMessage.Status.AttachUploading);
                AttachmentManager.OnLoadFinishedListener listener = getOnLoadFinishedListener(chatMessage, true);
                chatAttachmentManager.uploadAttachment(ChatActivity.this, chatMessage, listener);
                break;
            case AttachLoadingCancel:
                downloadOrOpenAttachment(chatMessage);
                break;
        }
    }

    /** Toasts need the main thread; the message tasks report their errors through this. */
    private void showToastOnUiThread(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ChatActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs after a successful upload: the message is encrypted again so the new attachment
     * metadata goes into the ciphertext, stored as NotSent, sent through the chat, then stored as
     * Sent. If sending throws, the history keeps it as NotSent.
     */
    private void sendMessageWithAttachmentWhenAttachmentWasUploaded(ChatMessage chatMessage) {
        new AsyncTaskVoid() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    chatMessage.setSendStatus(ChatMessage.SendStatus.NotSent);
                    String encryptedMessage = encryptMessage(chatMessage);
                    chatMessage.setMessage(encryptedMessage);
                    chatController.getChatsHistory().updateMessage(chatMessage);
                    chat.sendMessage(encryptedMessage);
                    chatMessage.setSendStatus(ChatMessage.SendStatus.Sent);
                    chatController.getChatsHistory().updateMessage(chatMessage);
                } catch (KryptosException e) {
                    Kryptos.loge(LOG_TAG, "Cannot encrypt message", e);
                    showToastOnUiThread(e.getMessage(ChatActivity.this));
                } catch (GhostmailException| SmackException.NotConnectedException e) {
                    Kryptos.loge(LOG_TAG, "Cannot send message: " + e.getMessage(), e);
                } catch (Exception e) {
                    Kryptos.loge(LOG_TAG, "Cannot send message: " + e.getMessage(), e);
                }

                return null;
            }
        }.execute();
    }

    /**
     * What the listener does is chosen by the message status when loading finishes, not by the
     * kind of transfer started; openWhenFinish matters only for downloads. Each outcome ends with
     * a refresh of the list.
     */
    private AttachmentManager.OnLoadFinishedListener getOnLoadFinishedListener(final ChatMessage chatMessage, final boolean openWhenFinish) {
        return new AttachmentManager.OnLoadFinishedListener() {
            @Override
            public void onLoadFinished(AttachmentMetaInfo attachment, AttachmentMetaInfo thumbnail, String error) {
                // On an error a running upload or download becomes AttachLoadingError; any other
                // status, such as one set by a cancel tap, becomes AttachUploaded.
                if (error != null) {
                    if (chatMessage.getStatus() == ChatMessage.Status.AttachUploading) {
                        chatMessage.setStatus(ChatMessage.Status.AttachLoadingError);
                    } else if (chatMessage.getStatus() == ChatMessage.Status.AttachDownloading) {
                        chatMessage.setStatus(ChatMessage.Status.AttachLoadingError);
                    } else {
                        chatMessage.setStatus(ChatMessage.Status.AttachUploaded);
                    }
                } else {
                    if (chatMessage.getStatus() == ChatMessage.Status.AttachUploading) {
                        chatMessage.setStatus(ChatMessage.Status.AttachUploaded);
                        // Only files created in the contact's unsent cache folder (camera, video
                        // and recorded audio) are found under the attachment name and moved to the
                        // decrypted cache folder.
                        File source = new File(FileUtils.getUnsentCacheFolder(ChatActivity.this, contactId), attachment.name);
                        if (source.exists()) {
                            /// Move file to normal folder from temp
                            File destination = new File(FileUtils.getDecryptedCacheFolder(ChatActivity.this), attachment.name);
                            // The attachment path and the message's file are pointed at the moved
                            // file so later open requests find it there.
                            source.renameTo(destination);
                            /// Set new path to attachment pointer
                            attachment.filePath = destination.getAbsolutePath();
                            chatMessage.setAttachmentFile(destination);
                        }
                        chatMessage.setAttachment(attachment);
                        chatMessage.setThumbnail(thumbnail);
                        chatMessage.setStatus(ChatMessage.Status.AttachUploaded);
                        // The message itself is sent only now, carrying the metadata returned by
                        // the upload.
                        sendMessageWithAttachmentWhenAttachmentWasUploaded(chatMessage);
                    } else if (chatMessage.getStatus() == ChatMessage.Status.AttachDownloading) {
                        chatMessage.setStatus(ChatMessage.Status.AttachDownloaded);
                        if (openWhenFinish) {
                            // Opens the file right away only when the download was started from a
                            // tap that asked for it.
                            onAttachmentOpenRequest(chatMessage.getAttachmentFile(), chatMessage.getAttachment().mimeType);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are only passed on to the base class.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Uri uri = null;
        switch (requestCode) {
            // A camera app returns no URI of its own, so the file prepared in outputCapturedFile
            // is used; picked files come as the intent's data URI.
            case REQUEST_PHOTO_CAPTURE:
                uri = Uri.fromFile(outputCapturedFile);
                break;
            case REQUEST_FILE_CHOOSER:
                uri = data.getData();
                break;
        }

        // The MIME type from the intent wins; without one it is looked up from the URI.
        String mimeType = null;
        if (data != null)
            mimeType = data.getType();

        if (mimeType == null)
            mimeType = FileUtils.getMimeTypeByUri(this, uri);

        // Images need a confirmation dialog before attachFile runs; every other type is attached
        // at once.
        if (uri != null && mimeType != null && mimeType.startsWith("image")) {
            final Uri finalUri = uri;
            final String finalMimeType = mimeType;
            UICommon.showAddImageConfirmationDialog(this, finalUri, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    attachFile(finalUri, finalMimeType);
                }
            });
        } else {
            attachFile(uri, mimeType);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the field before checking, so blank input is also erased; returns false for blank
     * text so the key and editor listeners report the event as unhandled, and true once sending
     * has been queued.
     */
    private boolean sendMessage() {
        String messageText = messageEditText.getText().toString().trim();
        messageEditText.setText("");

        if (TextUtils.isEmpty(messageText)) {
            Kryptos.logd(LOG_TAG, "Tried to send empty chat message");
            return false;
        }

        new AsyncTaskVoid()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // The message is built and encrypted in the background; the stored history copy
                // holds the ciphertext, not the typed text.
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setIsOutgoingMessage(true);
                chatMessage.setContactId(contactId);
                chatMessage.setAutoDestructSeconds(autodestructSeconds);
                chatMessage.setMessage(messageText);

                try
                {
                    String encryptedMessage = encryptMessage(chatMessage);
                    chatMessage.setMessage(encryptedMessage);

                    // Going offline is raised as NotConnectedException so it follows the same path
                    // as a dropped Smack connection.
                    if (!ApplicationController.getInstance().getConnectionManager().isNetworkConnected())
                    {
                        throw new SmackException.NotConnectedException();
                    }

                    chat.sendMessage(encryptedMessage);
                    chatMessage.setSendStatus(ChatMessage.SendStatus.Sent);
                    chatController.getChatsHistory().addMessage(chatMessage);

                    Kryptos.logd(LOG_TAG, "Chat message sent successfully");
                    // A successful send is stored here and returns, so the fallback below does not
                    // store it a second time.
                    return null;
                } catch (SmackException.NotConnectedException e) {
                    Kryptos.loge(LOG_TAG, "Message is not sent");
                } catch (GhostmailException e) {
                    Kryptos.loge(LOG_TAG, "Chat message cannot be sent: " + e.getMessage());
                } catch (KryptosException e) {
                    Kryptos.loge(LOG_TAG, "Cannot encrypt message", e);
                    showToastOnUiThread(e.getMessage(ChatActivity.this));
                } catch (Exception e) {
                    Kryptos.loge(LOG_TAG, "Cannot send message: " + e.getMessage(), e);
                }

                // After any failure the message is still stored, without the Sent status that the
                // success path sets.
                try
                {
                    chatController.getChatsHistory().addMessage(chatMessage);
                } catch (GhostmailException ex) {
                    Kryptos.loge(LOG_TAG, "Cannot add chat message to history: " + ex.getMessage(), ex);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /**
     * Wraps the text, auto-destruct time, attachment and thumbnail into the SDK message and
     * encrypts it for every recipient through the client session; the returned string is what is
     * stored and sent.
     */
    private String encryptMessage(ChatMessage chatMessage) throws GhostmailException, KryptosException {
        com.vellemex.ghostapp.sdk.ChatMessage sdkChatMessage =
                new com.vellemex.ghostapp.sdk.ChatMessage(chatMessage.getMessage(), chatMessage.getAutoDestructSeconds());
        sdkChatMessage.attachment = chatMessage.getAttachment();
        sdkChatMessage.thumbnail = chatMessage.getThumbnail();
        return clientSession.encryptChatMessage(sdkChatMessage, recipients);
    }

    /**
     * Only outgoing messages scroll the list to the end; incoming ones are added without moving
     * what the user is reading.
     */
    public void displayMessage(ChatMessage message) {
        adapter.add(message);
        adapter.notifyDataSetChanged();
        messagesContainer.invalidate();
        if (message.isOutgoingMessage()) {
            messagesContainer.smoothScrollToPosition(adapter.getCount());
        }
    }

    /**
     * Starts with an empty adapter bound to the history; the first load is posted to the swipe
     * layout so it runs after onCreate returns, opening on the unread messages.
     */
    private void loadHistory() throws GhostmailException {
        if (chatController.getChatsHistory() != null) {
            Kryptos.logd(LOG_TAG, "Load history");
            adapter = new ChatAdapter(this,
                    new ArrayList<ChatMessage>(),
                    chatAttachmentManager,
                    chatController.getChatsHistory());

            adapter.setOnAttachmentClickListener(this);
            messagesContainer.setAdapter(adapter);

            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    loadNewChatMessages(0, true);
                }
            });
        }
    }

    /**
     * Reads the page of older messages just before the currentCount messages already shown. With
     * 50 stored and 20 shown, itemsCount is 30, needToShow 20 and offset 10, so messages 10 to 29
     * are read.
     */
    private void loadNewChatMessages(final int currentCount, final boolean loadAllUnread) {
        if (currentUpdateTask == null || currentUpdateTask.getStatus() != AsyncTask.Status.RUNNING) {
            currentUpdateTask = new AsyncTaskVoid() {
                @Override
                protected void onPreExecute() {
                    swipeRefreshLayout.setRefreshing(true);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    int itemsCount = chatController.getMessagesCountForContact(contactId);
                    itemsCount -= currentCount;
                    // if there are messages already loaded or don't find new messages
                    if (itemsCount <= 0) {
                        // Nothing is left to load once every stored message is already in the
                        // list.
                        return null;
                    }

                    int needToShow = MIN_MSG_COUNT_LOAD_PER_REQUEST;

                    // On the first load the page size follows the unread count, and everything is
                    // marked as read at once.
                    if (loadAllUnread) {
                        try {
                            needToShow = chatController.getChatsHistory().getUnreadMsgCount(contactId);
                            markAllUnreadMessagesAsRead();
                        } catch (GhostmailException ex) {}
                    }

                    int scrollToPos = 0;
                    // A small unread count is padded up to a full page and the list scrolls past
                    // the padding: with 5 unread, scrollToPos becomes 15 and 20 messages are read.
                    if (needToShow < MIN_MSG_COUNT_LOAD_PER_REQUEST) {
                        scrollToPos = MIN_MSG_COUNT_LOAD_PER_REQUEST - needToShow;
                        needToShow = MIN_MSG_COUNT_LOAD_PER_REQUEST;
                    }

                    // don't read more messages than exist
                    if (needToShow > itemsCount) {
                        // The page never asks for more messages than remain: with 45 unread out of
                        // 50, all 45 are read starting at offset 5.
                        needToShow = itemsCount;
                    }

                    int updateStep = needToShow;
                    int offset = itemsCount - updateStep;
                    if (offset < 0) {
                        offset = 0;
                    }

                    // updateStep starts equal to needToShow, so one pass fetches the whole page
                    // and leaves needToShow at 0; an empty result ends the loop early.
                    while (needToShow > 0 && !isCancelled()) {
                        if (updateStep > needToShow) {
                            updateStep = needToShow;
                        }
                        List<ChatMessage> list = chatController.getMessagesForContact(contactId, offset, updateStep);
                        if (list.isEmpty())
                            break;
                        needToShow -= updateStep;
                        offset -= updateStep;
                        if (offset < 0) {
                            offset = 0;
                        }
                        for (int i = list.size() - 1; i >= 0; --i) {
                            ChatMessage msg = list.get(i);
                            // Thumbnails are downloaded and decrypted on this background thread
                            // before the page goes to the UI, so images show as soon as the rows
                            // appear.
                            if (msg.getThumbnail() != null) {
                                // download thumbnails before adding to the list
                                if (!chatAttachmentManager.isAttachmentProcessed(msg.getAttachment())) {
                                    // process thumbnail in the same thread to show thumbnails first
                                    chatAttachmentManager.downloadAndDecryptThumbnail(msg.getThumbnail());
                                }
                            }
                        }

                        // Copied into a final local so the runnable can use the scroll position.
                        final int i = scrollToPos;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                for (ChatMessage msg : list)
                                {
                                    if (msg.getStatus() == ChatMessage.Status.AttachUploading) {
                                        if (!chatAttachmentManager.isAttachmentProcessed(msg.getAttachment())) {
                                            // continue upload file
                                            AttachmentManager.OnLoadFinishedListener listener =
                                                    getOnLoadFinishedListener(msg, false);
                                            // Messages stored as uploading whose attachment the
                                            // manager is not already handling resume their upload.
                                            chatAttachmentManager.uploadAttachment(ChatActivity.this, msg, listener);
                                        }
                                    } else if (msg.getStatus() == ChatMessage.Status.AttachDownloading) {
                                        if (msg.isOutgoingMessage()) {
                                            // A stored AttachDownloading status has no running
                                            // download behind it, so it is reset to Uploaded for
                                            // outgoing messages and Read for incoming ones.
                                            msg.setStatus(ChatMessage.Status.AttachUploaded);
                                        } else {
                                            msg.setStatus(ChatMessage.Status.Read);
                                        }
                                    }
                                }
                                adapter.add(list);
                                adapter.notifyDataSetChanged();
                                if (loadAllUnread) {
                                    messagesContainer.smoothScrollToPosition(i);
                                }
                            }
                        });
                    }
                    return null;
                }

                // The spinner is hidden whether the task finishes or is cancelled.
                @Override
                protected void onCancelled() {
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                protected void onPostExecute(Void result) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            };

            currentUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onRecentMessagesChanged(ChatsHistory chatsHistory) {

    }

    /**
     * Only messages for this exact contact id string are shown. For incoming or forwarded messages
     * the thumbnail is fetched on the calling thread before the message is posted to the list.
     */
    @Override
    public void onHistoryChanged(ChatsHistory chatsHistory, final ChatMessage chatMessage) {
        if (chatMessage != null && contactId.equals(chatMessage.getContactId())) {
            Kryptos.logd(LOG_TAG, "New message is showed");
            if (!chatMessage.isOutgoingMessage() || chatMessage.getSendStatus() == ChatMessage.SendStatus.Forwarded) {
                if (chatMessage.getThumbnail() != null) {
                    chatAttachmentManager.downloadAndDecryptThumbnail(chatMessage.getThumbnail());
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayMessage(chatMessage);
                }
            });
        }
    }

    /**
     * For messages of this contact, removes the attachment from the manager when outgoing, then
     * deletes the decrypted copy at the message's path, the copy at decrypted/<uuid>/<name> and
     * the encrypted cache/<uuid>, each only when its path resolves inside the expected folder.
     */
    @Override
    public void onMessageRemoved(ChatsHistory history, final ChatMessage chatMessage)
    {
        if (contactId.equals(chatMessage.getContactId())) {
            AttachmentMetaInfo attachment = chatMessage.getAttachment();
            if (attachment != null)
            {
                if (chatMessage.isOutgoingMessage())
                {
                    chatAttachmentManager.removeAttachment(chatMessage);
                }

                File decryptedCacheFolder = FileUtils.getDecryptedCacheFolder(this);
                File decryptedFile = chatMessage.getAttachmentFile();

                if (decryptedFile != null && isInsideFolder(decryptedCacheFolder, decryptedFile))
                {
                    FileUtils.safeDeleteFile(decryptedFile);
                }

                decryptedFile = new File(decryptedCacheFolder, attachment.uuid + File.separator + attachment.name);
                if (isInsideFolder(decryptedCacheFolder, decryptedFile)) {
                    FileUtils.safeDeleteFile(decryptedFile);
                }

                File cacheFolder = FileUtils.getCacheFolder(this);
                File encryptedFile = new File(cacheFolder, attachment.uuid);
                if (isInsideFolder(cacheFolder, encryptedFile)) {
                    FileUtils.safeDeleteFile(encryptedFile);
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Messages removed because their auto-destruct time has passed stay in the
                    // list in status Destructed; any other removal drops the row.
                    if (chatMessage.isAutodestructOverdue()) {
                        chatMessage.setStatus(ChatMessage.Status.Destructed);
                        adapter.update(chatMessage);
                    } else {
                        adapter.remove(chatMessage);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The parameter shadows the field, so this.contactId is needed to compare with the open chat.
     */
    @Override
    public void onAllMessagesRemoved(ChatsHistory history, final String contactId) {
        if (contactId.equals(this.contactId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.removeAll();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onAllMessagesMarkedAsRead(ChatsHistory history, String contactId)
    {

    }

    /**
     * Unlike the other callbacks, this one makes no contact check before handing the message to
     * adapter.update.
     */
    @Override
    public void onMessageChanged(ChatsHistory history, final ChatMessage chatMessage)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                adapter.update(chatMessage);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Forwards permission results to the manager that made the request, so it can finish the
     * permission requests it started.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        permissionManager.processRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Pull-to-refresh loads the next older page, using the number of rows already shown as the
     * starting point, without scrolling to unread messages.
     */
    @Override
    public void onRefresh() {
        loadNewChatMessages(adapter.getCount(), false);
    }
}
