/*
 * Displays one mail taken from EmailManager's current mail: sender and recipient headers, an HTML
 * body in a WebView, and a row per attachment that can be opened or saved to the public Downloads
 * folder. onCreate fills the headers and starts LoadMailBodyAsyncTask. That task fetches the full
 * mail if only a bodiless plain copy is held, shows it through onProgressUpdate, then reloads the
 * body with link tags in onPostExecute. mailInfo is the shared state every handler reads, and it
 * is replaced by the loaded mail. Reply, forward, tagging and deletion go through EmailManager,
 * and completed tag operations re-run updateMenu.
 */
package com.vellemex.ghostapp.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.activities.base.BaseActionBarActivity;
import com.vellemex.ghostapp.common.AsyncTaskVoid;
import com.vellemex.ghostapp.common.FileUtils;
import com.vellemex.ghostapp.common.UICommon;
import com.vellemex.ghostapp.common.Utils;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.controllers.EmailManager;
import com.vellemex.ghostapp.controllers.PermissionManager;
import com.vellemex.ghostapp.email.AttachmentManager;
import com.vellemex.ghostapp.sdk.AttachmentMetaInfo;
import com.vellemex.ghostapp.sdk.ClientTypes;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;
import com.vellemex.ghostapp.sdk.Mail;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Implements the popup menu listener so the attachment popup built in showPopupMenu reports its
 * choice to onMenuItemClick.
 */
public class ReadMailActivity extends BaseActionBarActivity implements PopupMenu.OnMenuItemClickListener{
    public static final int OPEN_FILE_CODE = 1;
    protected static final String LOG_TAG = ReadMailActivity.class.getSimpleName();

    /**
     * The mail on display. onCreate finishes the activity if it cannot be read, and the load task
     * replaces it with the fetched mail, so later handlers see the full body and attachments.
     */
    private Mail mailInfo = null;
    /**
     * Mailbox passed in the intent extra. It only decides which menu items updateMenu shows, and a
     * null value leaves the menu as inflated.
     */
    private ClientTypes.Mailbox mailBox = null;
    private AttachmentManager attachmentManager = null;
    private ViewFlipper viewFlipper = null;
    private PermissionManager permissionManager = null;
    private ProgressBar loadMailProgressBar = null;

    /**
     * The running body-load task, kept so a retry or onDestroy can cancel it before another
     * starts.
     */
    private AsyncTaskVoid loadMailBodyAsyncTask = null;

    /**
     * Null until onCreateOptionsMenu runs; updateMenu writes to it.
     */
    private Menu optionsMenu;
    /**
     * Recreated on every initEmailViewer call, so updateWebViewWithText always loads into the
     * latest instance.
     */
    private WebView webView;

    /**
     * Set on a long click. onMenuItemClick only receives the MenuItem, so it uses these fields to
     * know which attachment and row views the popup was opened for.
     */
    protected AttachmentMetaInfo longClickedAttachment;
    protected View longClickedAttachmentCancelButton;
    protected View longClickedAttachmentDownloadButton;
    protected ProgressBar longClickedAttachmentProgressBar;
    protected Object actionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail);

        String title = getIntent().getStringExtra(EmailManager.EMAIL_TITLE_FIELD);
        setTitle(title);

        // Without a current mail nothing on the screen can be filled in, so both the null case and
        // the exception close the activity before any view is touched.
        try {
            mailInfo = ApplicationController.getInstance().getEmailManager().getCurrentMail();
            if (mailInfo == null) {
                Kryptos.logd(LOG_TAG, "Error: Mail object is Null.");
                finish();
                return;
            }
        }
        catch (GhostmailException ex) {
            Kryptos.logd(LOG_TAG, "Error: " + ex.getMessage(), ex);
            finish();
            return;
        }

        mailBox = (ClientTypes.Mailbox)getIntent().getSerializableExtra(EmailManager.EMAIL_MAILBOX);

        TextView from = (TextView) findViewById(R.id.from);
        // An empty sender is shown as the team string. Reply and reply-all are disabled and greyed
        // out because there is no address to answer, while forward stays enabled.
        if (mailInfo.from.isEmpty()) {
            from.setText(R.string.the_ghostmail_team);
            findViewById(R.id.reply).setEnabled(false);
            final TextView replyTextView = (TextView) findViewById(R.id.reply_text_view);
            replyTextView.setTextColor(ActivityCompat.getColor(this, R.color.gm_text_disabled));
            final ImageView replyImageView = (ImageView) findViewById(R.id.reply_image_view);
            replyImageView.setColorFilter(ActivityCompat.getColor(this, R.color.gm_disabled_action_button_color));
            findViewById(R.id.reply_all).setEnabled(false);
            final TextView replyAllTextView = (TextView) findViewById(R.id.reply_all_text_view);
            replyAllTextView.setTextColor(ActivityCompat.getColor(this, R.color.gm_text_disabled));
            final ImageView replyAllImageView = (ImageView) findViewById(R.id.reply_all_image_view);
            replyAllImageView.setColorFilter(ActivityCompat.getColor(this, R.color.gm_disabled_action_button_color));
        } else if (Utils.isInsecureEmailAddress(mailInfo.from)) {
            from.setText(mailInfo.from);
        } else {
            from.setText(Utils.getDisplayNameFromContactString(mailInfo.from));
        }

        // Each recipient row collapses when its list has no entries, since listToString returns an
        // empty string for an empty list.
        String toText = listToString(mailInfo.to);
        if (toText.isEmpty()) {
            findViewById(R.id.to_container).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.to)).setText(toText);
        }
        String ccText = listToString(mailInfo.cc);
        if (ccText.isEmpty()) {
            findViewById(R.id.cc_container).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.cc)).setText(ccText);
        }

        String bccText = listToString(mailInfo.bcc);
        if (bccText.isEmpty()) {
            findViewById(R.id.bcc_container).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.bcc)).setText(bccText);
        }

        String subjectText = mailInfo.subject;
        if (subjectText.isEmpty()) {
            findViewById(R.id.subject_container).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.subject)).setText(subjectText);
        }

        // Joins the locale's date format and time format for the same timestamp, separated by a
        // space.
        String dateText = DateFormat.getDateFormat(this).format(mailInfo.timestamp);
        dateText += " " + DateFormat.getTimeFormat(this).format(mailInfo.timestamp);

        TextView timestamp = (TextView) findViewById(R.id.timestamp);
        timestamp.setText(dateText);

        // Created per mail uuid; onDestroy uses it to cancel downloads and clear its download
        // folder.
        attachmentManager = new AttachmentManager(this, mailInfo.uuid);

        // One listener serves reply, reply-all and forward. The compose screen is opened and this
        // activity finishes, but if the EmailManager cannot be obtained a toast is shown and the
        // activity stays open.
        View.OnClickListener answerButtons = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    EmailManager emailManager = ApplicationController.getInstance().getEmailManager();
                    switch (v.getId()) {
                        case R.id.reply:
                            emailManager.composeReplyEmail(ReadMailActivity.this, mailInfo, false);
                            break;
                        case R.id.reply_all:
                            emailManager.composeReplyEmail(ReadMailActivity.this, mailInfo, true);
                            break;
                        case R.id.forward:
                            emailManager.composeForwardEmail(ReadMailActivity.this, mailInfo);
                            break;
                    }
                    finish();
                }
                catch (GhostmailException e) {
                    Toast.makeText(ReadMailActivity.this, R.string.error_unknown, Toast.LENGTH_LONG).show();
                }
            }
        };

        findViewById(R.id.reply).setOnClickListener(answerButtons);
        findViewById(R.id.reply_all).setOnClickListener(answerButtons);
        findViewById(R.id.forward).setOnClickListener(answerButtons);
        loadMailProgressBar = (ProgressBar) findViewById(R.id.email_loading_progress);
        viewFlipper = (ViewFlipper) findViewById(R.id.email_text_container);
        permissionManager = new PermissionManager(this);

        // Started only after the progress bar, flipper and permission manager are assigned,
        // because the task's callbacks and the attachment rows use them.
        loadEmailBody();

        // Retry returns the flipper to child 0, the content child, before reloading; errors and
        // cancellation switch it to child 1.
        findViewById(R.id.try_load_email_again_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlipper.setDisplayedChild(0);
                loadEmailBody();
            }
        });
    }

    // LOAD EMAIL BODY

    private void loadEmailBody() {
        // cancel(false) does not interrupt the running thread. The old task sees isCancelled() in
        // its link callback and ends in onCancelled instead of onPostExecute.
        if (loadMailBodyAsyncTask != null) {
            loadMailBodyAsyncTask.cancel(false);
        }

        loadMailBodyAsyncTask = new LoadMailBodyAsyncTask();
        // The thread-pool executor lets this run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        loadMailBodyAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadMailBodyAsyncTask extends AsyncTaskVoid {

        /**
         * Written on the background thread and read in the UI-thread callbacks; error holds a
         * message meant for the user.
         */
        Mail mail = null;
        String error = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadMailProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // A plain mail with no body holds only summary data, so the full mail is fetched
                // from the client session by uuid. Otherwise the mail already held is reused.
                if (mailInfo.plain && (mailInfo.body == null || mailInfo.body.isEmpty())) {
                    mail = ApplicationController.getInstance().getClient().getClientSession().getMail(mailInfo.uuid);
                }
                else {
                    mail = mailInfo;
                }
                // Publishing before the link pass lets onProgressUpdate show the body and
                // attachments right away; the link-tagged body follows in onPostExecute.
                publishProgress();
                // The callback returns false once the task is cancelled, so the link pass can be
                // told to stop. When the held mail was reused, this replaces the body on the same
                // object mailInfo points to.
                mail.body = Utils.addLinkTags(mail.body, new Utils.ProgressCallback() {
                    @Override
                    public boolean publishProgress(long currentPos, long totalSize) {
                        return !isCancelled();
                    }
                });
            }
            catch (GhostmailException e) {
                // Each failure is logged and turned into a message for onPostExecute.
                // KryptosException supplies its own localised text, and the other cases show the
                // generic error.
                Kryptos.loge(LOG_TAG, "Cannot load email. Error: " + e.getMessage(), e);
                error = getString(R.string.error_unknown);
            }
            catch (KryptosException e) {
                Kryptos.loge(LOG_TAG, "Cannot load email. ErrorCode: " + e.getErrorCode(), e);
                error = e.getMessage(ReadMailActivity.this);
            }
            catch (Exception e) {
                Kryptos.loge(LOG_TAG, "Cannot get emails. Error: " + e.getMessage(), e);
                error = getString(R.string.error_unknown);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the UI thread. mail is null only if the fetch threw before publishProgress
            // was reached.
            if (mail != null) {
                mailInfo = mail;
                initEmailViewer();
                showAttachmentList();
            }
        }

        @Override
        protected void onCancelled() {
            // Called instead of onPostExecute when the task was cancelled. It shows the retry
            // child and hides the spinner, as the error path does.
            if (viewFlipper != null) {
                viewFlipper.setDisplayedChild(1);
            }
            if (loadMailProgressBar != null) {
                loadMailProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Loads the body again, now with link tags, into the WebView built in
            // onProgressUpdate.
            if (mail != null) {
                mailInfo = mail;
                updateWebViewWithText(mailInfo.body);
            }
            // An error flips to the retry child. The fetch may have failed before any page loaded,
            // so the spinner is hidden here rather than in onPageFinished.
            if (error != null) {
                Toast.makeText(ReadMailActivity.this, error, Toast.LENGTH_LONG).show();
                viewFlipper.setDisplayedChild(1);
                loadMailProgressBar.setVisibility(View.GONE);
            }
        }
    }

    private void initEmailViewer() {
        LinearLayout webViewContainer = (LinearLayout) findViewById(R.id.web_view_container);
        // A retry shows the mail again in place of the earlier attempt.
        webViewContainer.removeAllViews();
        // A fresh WebView is built on each call and filled with the current body.
        webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Utils.openUrl(ReadMailActivity.this, url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires after each load, including the second load with link tags. The attachment
                // list stays hidden until the first page has loaded.
                super.onPageFinished(view, url);
                loadMailProgressBar.setVisibility(View.GONE);
                findViewById(R.id.attachments_container).setVisibility(View.VISIBLE);
            }
        });

        webViewContainer.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateWebViewWithText(mailInfo.body);
    }

    private void updateWebViewWithText(String mailBody) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // getDimension returns pixels, so dividing by density turns it back into a
        // density-independent size for the CSS. For example, 28 px on a density 2.0 screen gives
        // 14.
        int fontSize = (int) (getResources().getDimension(R.dimen.gm_default_text_size) / outMetrics.density);

        String head = "<head><style>@font-face {font-family: \"Montserrat\"; src: url('file:///android_asset/font/Montserrat-Regular.ttf');}" +
                "body {font-family: Montserrat, sans-serif;" +
                "color: #8C8B8B;" +
                "font-size: " + fontSize + "px;" +
                "word-wrap: break-word; }" +
                "</style></head>";

        // The body is inserted as raw HTML inside the styled page.
        String htmlData = "<html>" + head + "<body>" + mailBody + "</body></html>";
        // The font-face url in the style resolves against the asset base URL given here; the null
        // argument means no history URL.
        webView.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "utf-8", null);
    }

    /**
     * Joins display names with commas. For ["a","b"]: after "a" the length 1 is recorded and ", "
     * is appended; after "b" the length 4 is recorded and ", " is appended, giving "a, b, ".
     * Deleting from 4 to the end leaves "a, b". An empty list keeps the index at -1 and returns an
     * empty string.
     */
    private String listToString(List<String> list) {
        StringBuilder builder = new StringBuilder();
        int lastDividerIndex = -1;
        for (String str : list) {
            str = Utils.getDisplayNameFromContactString(str);
            builder.append(str);
            lastDividerIndex = builder.length();
            builder.append(", ");
        }
        if (lastDividerIndex >= 0) {
            builder.delete(lastDividerIndex, builder.length());
        }
        return builder.toString();
    }

    @SuppressLint("InflateParams")
    private void showAttachmentList() {
        ViewGroup viewContainer = (ViewGroup) findViewById(R.id.attachments_container);
        // Cleared first because a retry calls this again for the newly loaded mail.
        viewContainer.removeAllViews();

        List<AttachmentMetaInfo> attachments = mailInfo.attachments;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (final AttachmentMetaInfo attachment: attachments) {
            // Each row gets its own progress bar, cancel view and download view, captured by the
            // listeners below.
            View attachmentContainer = inflater.inflate(R.layout.attachment_download_item, null);
            TextView title = (TextView) attachmentContainer.findViewById(R.id.title_download_attachment);
            title.setText(attachment.name);
            final ProgressBar progressBar = (ProgressBar) attachmentContainer.findViewById(R.id.progress_bar_download_attachment);
            progressBar.setMax((int) attachment.size);
            final View cancelButton = attachmentContainer.findViewById(R.id.cancel_download_attachment_button);
            final View downloadButton = attachmentContainer.findViewById(R.id.download_attachment_button);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets the row to its idle look, then asks the manager to cancel the
                    // transfer and delete the downloaded attachment for this uuid.
                    cancelButton.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    downloadButton.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    attachmentManager.cancelDownload(attachment.uuid);
                    attachmentManager.deleteDownloadedAttachment(attachment.uuid);
                }
            });

            attachmentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row needs storage permission. Once it is allowed, a true result
                    // from downloadAttachment is treated as a started download and hides the
                    // download button; false opens the decrypted file if it already exists.
                    permissionManager.requestPermission(PermissionManager.PERMISSIONS_REQUEST_ACCESS_EXTERNAL_STORAGE, new PermissionManager.OnPermissionAllowedActionListener() {
                        @Override
                        public void performAction() {
                            if (attachmentManager.downloadAttachment(attachment, progressBar, null, true)) {
                                downloadButton.setVisibility(View.INVISIBLE);
                            } else {
                                File decryptedFile = attachmentManager.getDecryptedFile(attachment);
                                if (decryptedFile.exists()) {
                                    FileUtils.openFile(ReadMailActivity.this, decryptedFile, attachment.mimeType);
                                }
                            }
                        }
                    });
                }
            });

            attachmentContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Remembers this row for onMenuItemClick, then opens the popup. Returning true
                    // marks the long click as handled.
                    longClickedAttachment = attachment;
                    longClickedAttachmentCancelButton = cancelButton;
                    longClickedAttachmentDownloadButton = downloadButton;
                    longClickedAttachmentProgressBar = progressBar;

                    showPopupMenu(view);
                    return true;
                }
            });

            registerForContextMenu(attachmentContainer);
            viewContainer.addView(attachmentContainer);
        }
    }

    @Override
    protected void onDestroy() {
        // attachmentManager is still null when onCreate finished early without a mail, hence the
        // check. Otherwise downloads are cancelled and the download folder is cleared before the
        // activity goes away.
        if (attachmentManager != null) {
            attachmentManager.cancelAll();
            attachmentManager.clearDownloadFolder();
        }
        if (loadMailBodyAsyncTask != null) {
            // Cancelling makes the task end in onCancelled rather than onPostExecute, and its link
            // callback can then stop the link pass.
            loadMailBodyAsyncTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.email_read_menu, menu);
        // Kept so updateMenu can refresh item visibility later, when a tag operation completes.
        optionsMenu = menu;
        updateMenu();
        return true;
    }

    private void updateMenu() {
        // Sent mail hides the tag group and mark-unread, and spam hides the star and business
        // tags. Other mailboxes show the opposite of each current flag, so a starred mail offers
        // only tag_as_not_starred. Sent and Drafts then hide both spam items, overriding the else
        // branch for Drafts.
        if (mailBox != null) {
            if (mailBox == ClientTypes.Mailbox.kSent) {
                optionsMenu.setGroupVisible(R.id.read_menu_tag_group, false);
                optionsMenu.findItem(R.id.mark_as_unread).setVisible(false);
            } else if (mailBox == ClientTypes.Mailbox.kSpam) {
                optionsMenu.findItem(R.id.tag_as_starred).setVisible(false);
                optionsMenu.findItem(R.id.tag_as_not_starred).setVisible(false);
                optionsMenu.findItem(R.id.tag_as_business).setVisible(false);
                optionsMenu.findItem(R.id.tag_as_not_business).setVisible(false);
                optionsMenu.findItem(R.id.mark_as_spam_menu).setVisible(!mailInfo.spam);
                optionsMenu.findItem(R.id.unmark_as_spam_menu).setVisible(mailInfo.spam);
                optionsMenu.findItem(R.id.mark_as_unread).setVisible(mailInfo.read);
            } else {
                optionsMenu.findItem(R.id.tag_as_starred).setVisible(!mailInfo.starred);
                optionsMenu.findItem(R.id.tag_as_not_starred).setVisible(mailInfo.starred);
                optionsMenu.findItem(R.id.tag_as_business).setVisible(!mailInfo.business);
                optionsMenu.findItem(R.id.tag_as_not_business).setVisible(mailInfo.business);
                optionsMenu.findItem(R.id.mark_as_spam_menu).setVisible(!mailInfo.spam);
                optionsMenu.findItem(R.id.unmark_as_spam_menu).setVisible(mailInfo.spam);
                optionsMenu.findItem(R.id.mark_as_unread).setVisible(mailInfo.read);
            }
            if (mailBox == ClientTypes.Mailbox.kSent || mailBox == ClientTypes.Mailbox.kDrafts) {
                optionsMenu.findItem(R.id.mark_as_spam_menu).setVisible(false);
                optionsMenu.findItem(R.id.unmark_as_spam_menu).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            final EmailManager emailManager = ApplicationController.getInstance().getEmailManager();
            // Each tag operation re-runs updateMenu when done, so the toggled item swaps places
            // with its counterpart.
            EmailManager.OnPerformingOperationListener postTagMailHandler = new EmailManager.OnPerformingOperationListener() {
                @Override
                public void onOperationCompleted() {
                    updateMenu();
                }
            };

            if (item.getItemId() == R.id.delete_email) {
                // Deletion waits for confirmation in a dialog; the other items act at once.
                UICommon.showAlertDialog(this, 0, R.string.question_sure_to_delete_email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        emailManager.deleteEmailAsync(ReadMailActivity.this, null, mailInfo.uuid, mailInfo.messageId, true);
                    }
                });
            } else {
                switch (item.getItemId()) {
                    case R.id.mark_as_spam_menu:
                        emailManager.tagAsSpamAsync(mailInfo, true, postTagMailHandler);
                        break;
                    case R.id.unmark_as_spam_menu:
                        emailManager.tagAsSpamAsync(mailInfo, false, postTagMailHandler);
                        break;
                    case R.id.mark_as_unread:
                        emailManager.markAsReadAsync(mailInfo, false, postTagMailHandler);
                        break;
                    case R.id.tag_as_starred:
                        emailManager.tagMailAsStarredAsync(mailInfo, true, postTagMailHandler);
                        break;
                    case R.id.tag_as_not_starred:
                        emailManager.tagMailAsStarredAsync(mailInfo, false, postTagMailHandler);
                        break;
                    case R.id.tag_as_business:
                        emailManager.tagMailAsBusinessAsync(mailInfo, true, postTagMailHandler);
                        break;
                    case R.id.tag_as_not_business:
                        emailManager.tagMailAsBusinessAsync(mailInfo, false, postTagMailHandler);
                        break;
                    default:
                        // Items not handled here fall back to the base class.
                        return super.onOptionsItemSelected(item);
                }
            }
        } catch (GhostmailException e) {
            // Failure to get the EmailManager closes the activity.
            Kryptos.loge(LOG_TAG, "Failed to get connection client", e);
            finish();
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // OPEN ATTACHMENT

    public void showPopupMenu(View v) {
        // The popup is anchored to the long-clicked row, and its choice goes to onMenuItemClick on
        // this activity.
        PopupMenu popup = new PopupMenu(ReadMailActivity.this, v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.email_attachment_download);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.download:
                permissionManager.requestPermission(PermissionManager.PERMISSIONS_REQUEST_ACCESS_EXTERNAL_STORAGE, new PermissionManager.OnPermissionAllowedActionListener() {
                    @Override
                    public void performAction() {
                        // Saving to the public Downloads folder uses the attachment name as the
                        // file name, and isInsideFolder rejects a name whose path resolves outside
                        // that folder.
                        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        File file = new File(downloadDir, longClickedAttachment.name);
                        if (!isInsideFolder(downloadDir, file)) {
                            Toast.makeText(ReadMailActivity.this, R.string.error_unknown, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Passes the target file and false, where a tap passes null and true. A
                        // true result hides the download button as a started download; false opens
                        // the saved file if it exists.
                        if (attachmentManager.downloadAttachment(longClickedAttachment, longClickedAttachmentProgressBar, file, false)) {
                            longClickedAttachmentDownloadButton.setVisibility(View.INVISIBLE);
                        } else {
                            if (file.exists()) {
                                FileUtils.openFile(ReadMailActivity.this, file, longClickedAttachment.mimeType);
                            }
                        }
                    }
                });
                break;
            default:
                // Returning false tells the popup the item was not handled here.
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission answer is forwarded to the PermissionManager that issued the request.
        permissionManager.processRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator is appended so a sibling such as Download2 does not match Download. For example, a
     * name of ../x resolves into the parent folder and returns false. An IOException while
     * resolving counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
