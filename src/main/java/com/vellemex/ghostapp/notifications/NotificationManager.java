/*
 * Keeps the launcher badge equal to unread chat messages plus unread emails, and asks
 * NotificationIntentService to alert on new incoming chat messages. initNotificationEnvironment
 * must run first, because it registers this object as a listener on the chat history and the email
 * manager and seeds both counters. Chat history callbacks refresh the chat count and may start the
 * service. Email status callbacks replace the email count, and both paths then push the sum to
 * ShortcutBadger.
 */
package com.vellemex.ghostapp.notifications;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.chat.ChatMessage;
import com.vellemex.ghostapp.chat.ChatsHistory;
import com.vellemex.ghostapp.chat.interfaces.HistoryListener;
import com.vellemex.ghostapp.common.ApplicationLifecycleHandler;
import com.vellemex.ghostapp.common.PushConstants;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.controllers.ChatController;
import com.vellemex.ghostapp.controllers.EmailManager;
import com.vellemex.ghostapp.sdk.ClientTypes;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.Mail;
import com.vellemex.ghostapp.sdk.MailsInfo;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationManager implements HistoryListener, EmailManager.EmailsStatusListener {

    private static final String LOG_TAG = NotificationManager.class.getSimpleName();

    public static final String EMAIL_NOTIFICATION_ACTION = "com.vellemex.ghostapp.notifications.EMAIL_NOTIFICATION_ACTION";
    /**
     * Zero delay followed by 50 ms of vibration, played once when passed to vibrate below with
     * repeat -1.
     */
    public static final long[] VIBRATOR_PATTERN_SHORT = new long[] { 0, 50 };

    private Application context = null;

    private ChatController chatController = null;
    private EmailManager emailManager = null;

    /**
     * The two counts are summed for the badge; for example, 3 unread chats and 5 unread emails
     * show 8.
     */
    private int chatUnreadCount = 0;
    private int emailUnreadCount = 0;

    public NotificationManager(Application context) {
        this.context = context;
    }

    /**
     * The listeners are registered here, so no callback reaches this object before this method
     * runs.
     */
    public void initNotificationEnvironment() throws GhostmailException {
        chatController = ApplicationController.getInstance().getChatController();
        emailManager = ApplicationController.getInstance().getEmailManager();
        chatController.getChatsHistory().addHistoryListener(this);
        emailManager.addOnMailsStatusListener(this);

        // Init starting UnreadCount
        chatUnreadCount = chatController.getChatsHistory().getUnreadMsgCount();
        emailUnreadCount = emailManager.getUnreadCount();
    }

    @Override
    public void onHistoryChanged(ChatsHistory item, ChatMessage message) {
        // This path requests a notification for any message, without the direction and content
        // checks that onMessageChanged makes.
        requestChatNotification(message);
        updateUnreadChatMessagesCount(item);
    }

    @Override
    public void onRecentMessagesChanged(ChatsHistory recentMessages) {
    }

    @Override
    public void onMessageRemoved(ChatsHistory item, ChatMessage message) {
    }

    @Override
    public void onAllMessagesMarkedAsRead(ChatsHistory item, String chatID) {
        updateUnreadChatMessagesCount(item);
    }

    @Override
    public void onAllMessagesRemoved(ChatsHistory item, String chatID) {
    }

    private void updateApplicationNotificationIcon(int count) {
        // A false result is only logged; the stored counts are not touched.
        boolean result = ShortcutBadger.applyCount(context, count);
        if (!result) {
            Kryptos.loge(LOG_TAG, "Error: Application notification icon is not updated");
        }
    }

    public void removeAllStatusBarNotifications() {
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    public void onMessageChanged(ChatsHistory item, ChatMessage message) {
        // Only messages with non-empty text or an attachment count, and outgoing ones are skipped,
        // so the user's own sends neither alert nor change the badge.
        if ((message != null)
                && ((message.getMessage() != null && !message.getMessage().isEmpty()) ||
                         (message.getAttachment() != null))) {
            if (!message.isOutgoingMessage()) {
                requestChatNotification(message);
                updateUnreadChatMessagesCount(item);
            }
        }
    }

    private void updateUnreadChatMessagesCount(ChatsHistory item) {
        // Takes the history's total unread count instead of adding one, so repeated callbacks do
        // not inflate it.
        chatUnreadCount = item.getUnreadMsgCount();
        updateApplicationNotificationIcon(chatUnreadCount + emailUnreadCount);
    }

    private void requestChatNotification(ChatMessage message) {
        Bundle data = new Bundle();
        data.putString(PushConstants.KEY_TYPE, NotificationIntentService.CHAT_MESSAGE_TYPE);
        data.putString(PushConstants.KEY_TITLE, context.getString(R.string.app_name));
        data.putString(PushConstants.KEY_MESSAGE, context.getString(R.string.chat_notification));
        ChatController chatController = ApplicationController.getInstance().getChatController();
        // The service starts when the app is in the background, or when the app is in front but
        // the message comes from a contact other than the chat currently open; a message in the
        // open chat raises no alert.
        if (!ApplicationLifecycleHandler.isApplicationInForeground()
            || (chatController != null && message != null && !message.getContactId().equals(chatController.getCurrentChatContactID()))) {
            Intent notificationIntent = new Intent(context, NotificationIntentService.class);
            notificationIntent.putExtra(PushConstants.KEY_DATA, data);
            context.startService(notificationIntent);
        }
    }

    @Override
    public void onEmailStatusChanged(MailsInfo mailsInfo) {
        // Replaces the email count with the total carried in mailsInfo instead of incrementing it.
        emailUnreadCount = mailsInfo.unreadCount;
        updateApplicationNotificationIcon(chatUnreadCount + emailUnreadCount);
    }

    public static void vibrate(Context ctx, long[] pattern) {
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, -1);
    }

    @Override
    public void onEmailDeleted(ClientTypes.Mailbox mailbox, String mailUUID) {

    }

    @Override
    public void onEmailChanged(Mail email) {

    }
}
