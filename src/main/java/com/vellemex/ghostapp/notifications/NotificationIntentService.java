/*
 * Turns a push or chat event into vibration, sound, an email broadcast and, while the app is in
 * the background, a status bar notification. Each request arrives as an Intent whose KEY_DATA
 * bundle carries the type, title and message. The type, which defaults to email when absent,
 * selects the per-type preferences for vibration, sound and visibility. Chat requests are
 * throttled through a static timestamp. Each newly posted notification cancels the ID stored in
 * preferences, so this service keeps at most one notification visible.
 */
package com.vellemex.ghostapp.notifications;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.activities.LoginActivity;
import com.vellemex.ghostapp.activities.MainActivity;
import com.vellemex.ghostapp.common.ApplicationLifecycleHandler;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.common.PushConstants;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.sdk.Kryptos;

public class NotificationIntentService extends IntentService {

    private static final String LOG_TAG = NotificationIntentService.class.getSimpleName();

    public static final String CHAT_MESSAGE_TYPE = "chat";
    public static final String CALL_MESSAGE_TYPE = "call";
    public static final String EMAIL_MESSAGE_TYPE = "email";

    /**
     * Loaded at the start of every onHandleIntent, and the helper methods below dereference it, so
     * they must not run before that.
     */
    private ApplicationPreferences preferences = null;

    /**
     * Waits 500 ms and then vibrates for 500 ms; it is passed with repeat index -1, so it plays
     * once.
     */
    private static final long[] VIBRATOR_PATTERN = new long[] { 500, 500 };
    private static final long MIN_TIME_BETWEEN_NOTIFICATIONS = 3 * 1000;
    /**
     * Static, so the throttle carries over between service instances in the same process; every
     * request that passes the check updates it, not only chat requests.
     */
    private static long lastChatNotificationTime = 0;

    public NotificationIntentService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Any exception while preparing or posting, including a missing KEY_DATA bundle, is
            // caught below and only logged, so one bad request does not stop later ones in the
            // queue.
            preferences = ApplicationPreferences.getInstance(getBaseContext());
            sendNotification(intent);
        } catch (Exception e) {
            Kryptos.loge(LOG_TAG, e.getMessage());
        }
    }

    @SuppressLint("NewApi")
    private void sendNotification(Intent inIntent) {

        Bundle data = inIntent.getBundleExtra(PushConstants.KEY_DATA);

        String message = data.getString(PushConstants.KEY_MESSAGE);
        String title = data.getString(PushConstants.KEY_TITLE);
        String typeMessage = data.getString(PushConstants.KEY_TYPE, EMAIL_MESSAGE_TYPE);

        Kryptos.logd(LOG_TAG, "New notification request: " + typeMessage);

        // Necessary to prevent very frequent notifications for chat messages
        if (!((System.currentTimeMillis() - lastChatNotificationTime) < MIN_TIME_BETWEEN_NOTIFICATIONS)
                || !typeMessage.equals(NotificationIntentService.CHAT_MESSAGE_TYPE)) {
            // A request passes when at least 3 s have elapsed or its type is not chat. Example: a
            // chat at t=0 is shown, a chat at t=2000 ms is dropped, and a chat at t=3500 ms is
            // shown. If an email arrived at t=1000 ms, it would also reset the clock, and that
            // last chat would be dropped (2500 ms elapsed).
            lastChatNotificationTime = System.currentTimeMillis();

            // Play system notifications
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            // Vibration should not work in silent mode
            if (isVibrationEnabled(typeMessage) && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                // The AudioAttributes overload is available only from Lollipop on, so older
                // releases use the plain pattern call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                            .build();
                    vibrator.vibrate(VIBRATOR_PATTERN, -1, audioAttributes);
                } else {
                    vibrator.vibrate(VIBRATOR_PATTERN, -1);
                }
            }

            Uri uri = getSoundUri(typeMessage);
            // A null URI from preferences means no sound for this type; a failure to play is
            // logged and does not block the rest.
            if (uri != null) {
                try {
                    Ringtone rt = RingtoneManager.getRingtone(getApplicationContext(), uri);
                    // Start playing sound
                    rt.play();
                } catch (Exception e) {
                    Kryptos.logw(LOG_TAG, "Cannot play ringtone: " + e.getMessage(), e);
                }
            }

            // Sent whether or not the app is in the foreground, so receivers of
            // EMAIL_NOTIFICATION_ACTION learn of new mail even when no notification is shown.
            notifyEmailManager(typeMessage);

            if (!ApplicationLifecycleHandler.isApplicationInForeground() && isShowNotificationEnabled(typeMessage)) {

                Intent intent = getIntent(typeMessage);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(PushConstants.KEY_FROM_NOTIFICATION, "");

                long currTime = System.currentTimeMillis();
                // Using the current time as the request code keeps each PendingIntent distinct,
                // and FLAG_ONE_SHOT lets it fire only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) currTime, intent, PendingIntent.FLAG_ONE_SHOT);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setWhen(currTime)
                        .setLights(Color.BLUE, 1000, 2000)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(title)
                        .setContentText(message);

                Notification notification = notificationBuilder.build();

                android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The cast keeps the low 32 bits of the millisecond time, which gives a new ID for
                // each post.
                int notificationID = (int) currTime;
                notificationManager.notify(notificationID, notification);
                // Cancelling the previously stored ID after posting the new one leaves only the
                // latest notification from this service visible, for chat as well as email.
                notificationManager.cancel(preferences.getLastMailNotificationId());
                preferences.setLastMailNotificationId(notificationID);
            }
        }
    }

    private void notifyEmailManager(String typeMessage) {
        if (typeMessage.equals(EMAIL_MESSAGE_TYPE)) {
            sendBroadcast(new Intent(NotificationManager.EMAIL_NOTIFICATION_ACTION));
        }
    }

    /**
     * Opens MainActivity for a logged-in user and LoginActivity otherwise.
     */
    private Intent getIntent(String messageType) {
        Intent intent = new Intent(this, MainActivity.class);
        if (!ApplicationController.getInstance().isUserLoggedIn()) {
            intent = new Intent(this, LoginActivity.class);
        }
        return intent;
    }

    /**
     * Calls never show a notification, and an unknown type also yields false.
     */
    private boolean isShowNotificationEnabled(String typeMessage) {
        boolean isEnabled = false;
        switch (typeMessage) {
            case EMAIL_MESSAGE_TYPE:
                isEnabled = preferences.isEmailShowNotificationEnabled();
                break;
            case CALL_MESSAGE_TYPE:
                isEnabled = false;
                break;
            case CHAT_MESSAGE_TYPE:
                isEnabled = preferences.isChatShowNotificationEnabled();
                break;
        }
        return isEnabled;
    }

    /**
     * Uses the same mapping as isShowNotificationEnabled: only email and chat consult preferences.
     */
    private boolean isVibrationEnabled(String typeMessage) {
        boolean isEnabled = false;
        switch (typeMessage) {
            case EMAIL_MESSAGE_TYPE:
                isEnabled = preferences.isEmailVibrationEnabled();
                break;
            case CALL_MESSAGE_TYPE:
                isEnabled = false;
                break;
            case CHAT_MESSAGE_TYPE:
                isEnabled = preferences.isChatVibrationEnabled();
                break;
        }
        return isEnabled;
    }

    /**
     * Unlike the two checks above, an unknown type does not fall back to silence but to the call
     * sound.
     */
    private Uri getSoundUri(String typeMessage) {
        Uri soundUri;
        switch (typeMessage) {
            case EMAIL_MESSAGE_TYPE:
                soundUri = preferences.getEmailSoundUri();
                break;
            case CALL_MESSAGE_TYPE:
                soundUri = preferences.getCallSoundUri();
                break;
            case CHAT_MESSAGE_TYPE:
                soundUri = preferences.getChatSoundUri();
                break;
            default:
                soundUri = preferences.getCallSoundUri();
                break;
        }

        return soundUri;
    }
}
