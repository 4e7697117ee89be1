/*
 * Keeps the mailbox counters current and runs each mail action off the UI thread, reporting
 * outcomes to registered listeners. A timer started in the constructor polls the client session
 * every 150 seconds through updateMailStatus, and a broadcast receiver adds one to the unread
 * count for each incoming mail notification; both push the resulting MailsInfo to every listener.
 * The read, spam, star, business and delete actions run in AsyncTasks that call the session in the
 * background; on the UI thread they then either undo a local flag change and show a toast, or
 * notify listeners. Compose and read helpers build or take a Mail, store it for getCurrentMail and
 * start the matching activity. destroy stops the timer and unregisters the receiver.
 */
package com.vellemex.ghostapp.controllers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.widget.Toast;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.activities.ComposeEmailActivity;
import com.vellemex.ghostapp.activities.ReadMailActivity;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.common.UICommon;
import com.vellemex.ghostapp.common.Utils;
import com.vellemex.ghostapp.notifications.NotificationManager;
import com.vellemex.ghostapp.sdk.Client;
import com.vellemex.ghostapp.sdk.ClientSession;
import com.vellemex.ghostapp.sdk.ClientTypes;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;
import com.vellemex.ghostapp.sdk.Mail;
import com.vellemex.ghostapp.sdk.MailSignature;
import com.vellemex.ghostapp.sdk.MailsInfo;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class EmailManager {

    private static final String LOG_TAG = EmailManager.class.getSimpleName();

    /**
     * Intent extra keys under which compose and read requests pass the page title, mailbox and
     * mail title to the started activity.
     */
    public static final String EMAIL_PAGE_TITLE = "email_page_title";

    public static final String EMAIL_MAILBOX = "email_mailbox";

    public static final String EMAIL_TITLE_FIELD = "email_title";

    /**
     * Added only when the subject does not already start with it; the check is case-sensitive, so
     * "Re: Hi" becomes "RE: Re: Hi".
     */
    private static final String REPLY_PREFIX = "RE: ";

    private static final String FORWARD_PREFIX = "FW: ";

    /**
     * Source of the ClientSession used for every server call; a null session means the user is not
     * logged in.
     */
    private Client client = null;

    /**
     * Starts as an empty MailsInfo so counters can be read before the first poll finishes; each
     * successful poll replaces this object with the server's.
     */
    private MailsInfo lastMailsInfo = new MailsInfo();

    private static final int CHECK_MAIL_INTERVAL_IN_MILLISECONDS = 150 * 1000; // 2,5 minutes

    /**
     * Cancelled and set to null in destroy, after which this manager no longer polls.
     */
    private Timer mailCheckTimer = new Timer();

    /**
     * Kept so destroy can unregister the same receiver instance.
     */
    private BroadcastReceiver emailNotificationReceiver = null;

    // Copy-on-write: the mail status timer notifies while screens add and remove themselves.
    private List<EmailsStatusListener> listeners = new CopyOnWriteArrayList<EmailsStatusListener>();

    /**
     * Supplies the last user email for reply-all filtering and the signature switch.
     */
    private ApplicationPreferences preferences = null;

    private Context context = null;

    /**
     * Hand-off slot between the compose and read helpers and the activities they start.
     */
    private Mail currentMail = null;

    /**
     * Runs on the timer's background thread, so listeners reached from here are not called on the
     * UI thread.
     */
    private TimerTask mailStatusUpdaterTask = new TimerTask() {
        @Override
        public void run() {
            updateMailStatus();
        }
    };

    public EmailManager(Context context, Client client) {
        this.context = context;
        this.client = client;
        // A delay of 0 makes the first poll start at once; while the client has no session each
        // poll does nothing.
        mailCheckTimer.scheduleAtFixedRate(mailStatusUpdaterTask, 0, CHECK_MAIL_INTERVAL_IN_MILLISECONDS);
        preferences = ApplicationPreferences.getInstance(context);

        registerEmailNotificationBroadcastReceiver();
    }

    /**
     * Each broadcast raises the unread count by one without asking the server; the next poll
     * overwrites this estimate with the server's count.
     */
    private void registerEmailNotificationBroadcastReceiver() {
        emailNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (lastMailsInfo) {
                    lastMailsInfo.unreadCount++;
                    notifyOnMailsStatusChanged(lastMailsInfo);
                }
            }
        };

        context.registerReceiver(emailNotificationReceiver, new IntentFilter(NotificationManager.EMAIL_NOTIFICATION_ACTION));
    }

    /**
     * Call once when the manager is finished; the timer field is null afterwards.
     */
    public void destroy() {
        mailCheckTimer.cancel();
        mailCheckTimer = null;

        context.unregisterReceiver(emailNotificationReceiver);
    }

    /**
     * Called on the UI thread, and only when the operation succeeded.
     */
    public static interface OnPerformingOperationListener {

        public void onOperationCompleted();

    }

    /**
     * Listeners can be called from the timer thread, the receiver or the UI thread.
     */
    public static interface EmailsStatusListener {

        public void onEmailStatusChanged(MailsInfo mailsInfo);

        /**
         * Also used when a mail merely leaves a view: marked as spam or not spam, unstarred,
         * removed from business, or sent from drafts.
         */
        public void onEmailDeleted(ClientTypes.Mailbox mailbox, String mailUuid);

        public void onEmailChanged(Mail mail);

    }

    public void addOnMailsStatusListener(EmailsStatusListener listener) {
        listeners.add(listener);
    }

    public void removeOnMailsStatusListener(EmailsStatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Every background task goes through here, so a missing session surfaces as a
     * GhostmailException, which those tasks turn into the generic error message.
     */
    public ClientSession getMailClient() throws GhostmailException {
        if (client.getClientSession() == null) {
            throw new GhostmailException("Not authorized");

        }
        return client.getClientSession();
    }

    /**
     * Iterates a snapshot of the copy-on-write list, so a listener may remove itself during the
     * callback; it runs on whatever thread called this.
     */
    private void notifyOnMailsStatusChanged(MailsInfo mailsInfo) {
        for (EmailsStatusListener listener : listeners) {
            listener.onEmailStatusChanged(mailsInfo);
        }
    }

    /**
     * Uses the thread pool rather than execute(), so the refresh is not queued behind the serial
     * AsyncTasks started by the other actions.
     */
    public void updateMailStatusAsync() {
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                updateMailStatus();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the live object, so the caller sees later in-place unread changes until a poll
     * replaces it.
     */
    public MailsInfo getMailStatusInfo() {
        synchronized (lastMailsInfo) {
            return lastMailsInfo;
        }
    }

    /**
     * Errors are logged as warnings and swallowed, so a failed poll keeps the previous counts and
     * notifies nobody.
     */
    private void updateMailStatus() {
        try {
            if (client != null && client.getClientSession() != null) {
                synchronized (lastMailsInfo) {
                    lastMailsInfo = client.getClientSession().checkMails();
                    notifyOnMailsStatusChanged(lastMailsInfo);
                }

            }
        } catch (Exception ex) {
            Kryptos.logw(LOG_TAG, ex.getMessage(), ex);
        }

    }

    /**
     * Does nothing when the flag already matches. Otherwise it sets mail.read before the request
     * so the UI updates at once; on failure the flag is restored and a toast shown, and on success
     * the unread count moves by one, clamped at zero.
     */
    public void markAsReadAsync(final Mail mail, final boolean read, final OnPerformingOperationListener listener) {
        if (mail.read != read) {
            mail.read = read;

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String errorMessage = null;
                    try {
                        getMailClient().markMailAsRead(mail.messageId, read);
                    } catch (GhostmailException e) {
                        // A cancelled task builds no message; AsyncTask does not call
                        // onPostExecute for a cancelled task.
                        if (!isCancelled() ) {
                            errorMessage = context.getString(R.string.error_unknown);
                            Kryptos.loge(LOG_TAG, "Error: " + e.getMessage(), e);
                        }
                    } catch (KryptosException e) {
                        if (!isCancelled()) {
                            errorMessage = e.getMessage(context);
                            Kryptos.loge(LOG_TAG, "Error: " + e.getMessage(), e);
                        }
                    }
                    return errorMessage;
                }

                @Override
                protected void onPostExecute(String errorMessage) {
                    if (errorMessage != null) {
                        mail.read = !read;
                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        if (listener != null)  {
                            listener.onOperationCompleted();
                        }
                        notifyEmailChanged(mail);
                        synchronized (lastMailsInfo) {
                            // Example: marking read with an unread count of 0 gives 0 - 1 = -1,
                            // which the next check resets to 0.
                            lastMailsInfo.unreadCount += (read ? -1 : 1);
                            if (lastMailsInfo.unreadCount < 0) {
                                lastMailsInfo.unreadCount = 0;
                            }
                            notifyOnMailsStatusChanged(lastMailsInfo);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Unlike the other tag actions there is no early return and no local change before the
     * request: the flag is set only after the server accepts it.
     */
    public void tagAsSpamAsync(final Mail mail, final boolean spam, final OnPerformingOperationListener listener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String errorMessage = null;
                try {
                    getMailClient().markMailAsSpam(mail.messageId, spam);
                } catch (GhostmailException e) {
                    if (!isCancelled() ) {
                        errorMessage = context.getString(R.string.error_unknown);
                        Kryptos.loge(LOG_TAG, "Error: " + e.getMessage(), e);
                    }
                } catch (KryptosException e) {
                    if (!isCancelled()) {
                        errorMessage = e.getMessage(context);
                        Kryptos.loge(LOG_TAG, "Error: " + e.getMessage(), e);
                    }
                }
                return errorMessage;
            }
            @Override
            protected void onPostExecute(String errorMessage) {
                if (errorMessage != null) {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                } else {
                    mail.spam = spam;
                    // Reported under kSpam whether spam is true or false, so a spam view drops the
                    // mail in both cases.
                    notifyEmailDeleted(ClientTypes.Mailbox.kSpam, mail.uuid);
                    if (listener != null) {
                        listener.onOperationCompleted();
                    }
                }
            }
        }.execute();
    }

    /**
     * Sets mail.starred before the request and restores it on failure; a network error gets its
     * own message instead of the exception's text.
     */
    public void tagMailAsStarredAsync(final Mail mail, final boolean starred, final OnPerformingOperationListener listener) {
        if (mail.starred != starred) {
            mail.starred = starred;

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String errorMessage = null;
                    try {
                        getMailClient().tagMailAsStarred(mail.uuid, starred);
                    } catch (GhostmailException e) {
                        if (!isCancelled() ) {
                            errorMessage = context.getString(R.string.error_unknown);
                            Kryptos.loge(LOG_TAG, "Error: " + e.getMessage(), e);
                        }
                    } catch (KryptosException e) {
                        if (!isCancelled()) {
                            if (e.getErrorCode()==ClientTypes.ErrorCode.kNetworkError) {
                                errorMessage = context.getString(R.string.error_failed_to_tag_starred);
                            }
                            else {
                                errorMessage = e.getMessage(context);
                            }
                            Kryptos.loge(LOG_TAG, "Error: " + e.getMessage(), e);
                        }
                    }
                    return errorMessage;
                }

                @Override
                protected void onPostExecute(String errorMessage) {
                    if (errorMessage != null) {
                        mail.starred = !starred;
                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // Only unstarring removes the mail from the starred view; starring needs
                        // no view change.
                        if (!starred) {
                            notifyEmailDeleted(ClientTypes.Mailbox.kStarred, mail.uuid);
                        }

                        if (listener != null) {
                            listener.onOperationCompleted();
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Same flow as starring: set the flag first, restore it on failure, drop the mail from the
     * business view only when the tag is removed.
     */
    public void tagMailAsBusinessAsync(final Mail mail, final boolean business, final OnPerformingOperationListener listener) {
        if (mail.business != business) {
            mail.business = business;

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String errorMessage = null;
                    try {
                        getMailClient().tagMailAsBusiness(mail.uuid, business);
                    } catch (GhostmailException e) {
                        if (!isCancelled() ) {
                            errorMessage = context.getString(R.string.error_unknown);
                            Kryptos.loge(LOG_TAG, "Error: " + e.getMessage(), e);
                        }
                    } catch (KryptosException e) {
                        if (!isCancelled()) {
                            if (e.getErrorCode()==ClientTypes.ErrorCode.kNetworkError) {
                                errorMessage = context.getString(R.string.error_failed_to_tag_business);
                            }
                            else {
                                errorMessage = e.getMessage(context);
                            }
                            Kryptos.loge(LOG_TAG, "Error: " + e.getMessage(), e);
                        }
                    }
                    return errorMessage;
                }

                @Override
                protected void onPostExecute(String errorMessage) {
                    if (errorMessage != null) {
                        mail.business = !business;
                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        if (!business) {
                            notifyEmailDeleted(ClientTypes.Mailbox.kBusiness, mail.uuid);
                        }

                        if (listener != null) {
                            listener.onOperationCompleted();
                        }
                    }
                }
            }.execute();
        }
    }

    public void deleteEmailAsync(final Activity activity, final ClientTypes.Mailbox mailbox, final String mailUuid, final String messageId, final boolean closeParentActivity) {
        deleteEmailTaskRun(activity, mailbox, mailUuid, messageId, closeParentActivity);
    }

    /**
     * Shows a progress dialog while deleteEmail runs in the background; a null result means
     * success.
     */
    private void deleteEmailTaskRun(final Activity activity, final ClientTypes.Mailbox mailbox, final String mailUuid, final String messageId, final boolean closeParentActivity) {
        new AsyncTask<Void, Void, String>() {

            ProgressDialog dialog = null;

            @Override
            protected void onPreExecute() {
                dialog = UICommon.createProgressDialog(activity, R.string.deleting, false);
                dialog.setIndeterminate(true);
                dialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    deleteEmail(activity, mailbox, mailUuid, messageId);
                    return null;
                }
                catch (KryptosException ex) {
                    if (!isCancelled()) {
                        // A network failure gets a delete-specific message; other
                        // KryptosExceptions use their own localized text.
                        if (ex.getErrorCode()==ClientTypes.ErrorCode.kNetworkError) {
                            return activity.getString(R.string.error_email_failed_to_delete_email_check_network);
                        }
                        else {
                            return ex.getMessage(activity);
                        }
                    }
                }
                catch (GhostmailException ex) {
                    Kryptos.loge(LOG_TAG, "Cannot delete mail: " + ex.getMessage(), ex);
                }
                // Reached after a GhostmailException or when the task was cancelled during a
                // KryptosException.
                return activity.getString(R.string.error_unknown);
            }

            @Override
            protected void onPostExecute(String errorMessage) {

                // Dismissed first so the dialog closes whether the delete worked or not.
                dialog.dismiss();
                if (errorMessage == null) {
                    if (closeParentActivity) {
                        // Closes the calling screen only on success, so a failed delete leaves the
                        // mail open with the toast.
                        activity.finish();
                    }
                } else {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Blocks on the network, so callers run it off the UI thread. After the delete it refreshes
     * the counts on this same thread, then posts the deletion notice to the UI thread; exceptions
     * reach the caller before either step.
     */
    public void deleteEmail(final Activity activity, final ClientTypes.Mailbox mailbox, final String mailUuid, String messageId) throws KryptosException, GhostmailException {
        getMailClient().deleteMail(messageId);

        updateMailStatus();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyEmailDeleted(mailbox, mailUuid);
            }
        });
    }

    private void notifyEmailDeleted(ClientTypes.Mailbox mailbox, String mailUuid) {
        for (EmailsStatusListener listener : listeners) {
            listener.onEmailDeleted(mailbox, mailUuid);
        }
    }

    private void notifyEmailChanged(Mail mail) {
        for (EmailsStatusListener listener : listeners) {
            listener.onEmailChanged(mail);
        }
    }

    /**
     * Blocking; the drafts view is told to drop the mail only after sendMail returns without
     * throwing.
     */
    public void sendEmail(final Activity activity, final Mail mail) throws GhostmailException, KryptosException {

        client.getClientSession().sendMail(mail);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyEmailDeleted(ClientTypes.Mailbox.kDrafts, mail.uuid);
            }
        });
    }

    /**
     * Does nothing, not even notify, when there is no session. A non-empty uuid from the server
     * replaces the mail's identity, for example "abc" gives uuid "abc" and messageId "draft:abc";
     * an empty one keeps the existing uuid and messageId.
     */
    public void sendMailDraft(final Activity activity, final Mail mail) throws GhostmailException, KryptosException {

        if (client.getClientSession() != null) {
            String draftUuid = client.getClientSession().sendMailDraft(mail);
            if (!draftUuid.isEmpty()) {
                mail.uuid = draftUuid;
                mail.messageId = "draft:" + draftUuid;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyEmailChanged(mail);
                }
            });
        }
    }

    /**
     * The mail travels through currentMail, not the intent; only the title and mailbox go as
     * extras.
     */
    public void readEmail(Context context, Mail mail, ClientTypes.Mailbox mailbox, String title) {
        setCurrentMail(mail);
        Intent intent = new Intent(context, ReadMailActivity.class);
        intent.putExtra(EMAIL_TITLE_FIELD, title);
        intent.putExtra(EMAIL_MAILBOX, mailbox);

        context.startActivity(intent);
    }

    /**
     * Builds a quoted reply: two blank lines, the original time and sender, a separator, then the
     * original HTML body.
     */
    public void composeReplyEmail(Context context, Mail mail, boolean replyAll) {
        Mail newMail = new Mail();

        StringBuilder builder = new StringBuilder();
        builder.append("<br/>\n");
        builder.append("<br/>\n");
        builder.append(Utils.getLocalizedTime(context, mail.timestamp)).append(" from ").append(mail.from);
        builder.append("<br/>\n");
        builder.append("------------------------------");
        builder.append("<br/>\n");
        builder.append(mail.body);


        // The original sender is always the To address, even on reply-all.
        newMail.to.add(mail.from);

        if (replyAll) {

            String myEmail = preferences.getLastUserEmail();
            String myEmailFrom = "<" + myEmail + ">";

            for (String to : mail.to) {
                if (!to.contains(myEmailFrom) && !to.equals(myEmail)) {
                    newMail.cc.add(to);
                }
            }

            for (String cc : mail.cc) {
                if (!cc.contains(myEmailFrom) && !cc.equals(myEmail)) {
                    newMail.cc.add(cc);
                }
            }
        }
        newMail.body = builder.toString();
        newMail.subject = mail.subject.startsWith(REPLY_PREFIX) ? mail.subject : REPLY_PREFIX + mail.subject ;
        newMail.plain = mail.plain;
        composeEmail(context, newMail, context.getString(R.string.reply));
    }

    /**
     * Forward copies the original attachments and adds a header block with sender, date and
     * subject; it sets no recipients.
     */
    public void composeForwardEmail(Context context, Mail mail) {
        Mail newMail = new Mail();

        StringBuilder builder = new StringBuilder();
        builder.append("<br/>\n");
        builder.append("<br/>\n");
        builder.append("------------ Forwarded message ------------");
        builder.append("<br/>\n");
        builder.append("From: ").append(mail.from);
        builder.append("<br/>\n");
        builder.append("Date: ").append(Utils.getLocalizedTime(context, mail.timestamp));
        builder.append("<br/>\n");
        builder.append("Subject: ").append(mail.subject);

        builder.append("<br/>\n");
        builder.append("<br/>\n");

        builder.append(mail.body);

        newMail.body = builder.toString();
        newMail.subject = mail.subject.startsWith(FORWARD_PREFIX) ? mail.subject : FORWARD_PREFIX + mail.subject;
        newMail.attachments.addAll(mail.attachments);
        newMail.plain = mail.plain;
        composeEmail(context, newMail, context.getString(R.string.forward));
    }

    /**
     * Starts a blank mail addressed only to the support address from resources, with no title or
     * mailbox.
     */
    public void composeSupportEmail(Context context) {
        Mail supportMail = new Mail();
        supportMail.body = "";
        supportMail.subject = "";
        supportMail.to = new Vector<String>();
        supportMail.to.add(context.getString(R.string.support_email));
        composeEmail(context, supportMail);
    }

    /**
     * Title and mailbox may be null and are then passed as null extras.
     */
    private void composeEmail(Context context, Mail mail, String title, ClientTypes.Mailbox mailbox) {
        setCurrentMail(mail);
        Intent intent = new Intent(context, ComposeEmailActivity.class);
        intent.putExtra(EMAIL_PAGE_TITLE, title);
        intent.putExtra(EMAIL_MAILBOX, mailbox);
        context.startActivity(intent);
    }

    public void composeEmail(Context context, Mail mail) {
        composeEmail(context, mail, null, null);
    }

    public void composeEmail(Context context, Mail mail, String title) {
        composeEmail(context, mail, title, null);
    }

    public void composeEmail(Context context, Mail mail, ClientTypes.Mailbox mailbox) {
        composeEmail(context, mail, null, mailbox);
    }

    /**
     * Two line breaks come first, then the user's signature when enabled and set, and the default
     * signature is always appended last.
     */
    public String getSignature() {
        StringBuilder signatureBuilder = new StringBuilder();
        signatureBuilder.append("<br/>\n");
        signatureBuilder.append("<br/>\n");
        if (preferences.isSignatureEnabled()) {
            MailSignature signature = ApplicationController.getInstance().getSettingsManager().getSignature();
            if (signature != null) {
                signatureBuilder.append(signature.text).append("<br/>\n");
                signatureBuilder.append("<br/>\n");
            }
        }

        signatureBuilder.append(context.getString(R.string.default_signature));
        return signatureBuilder.toString();
    }

    public int getUnreadCount() {
        synchronized (lastMailsInfo) {
            return lastMailsInfo.unreadCount;
        }
    }

    /**
     * Replaced by every read or compose call, so it holds only the most recently opened mail.
     */
    private void setCurrentMail(Mail mail) {
        currentMail = mail;
    }

    public Mail getCurrentMail() {
        return currentMail;
    }
}
