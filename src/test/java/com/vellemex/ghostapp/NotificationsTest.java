/*
 * Robolectric tests for the notification path. An account is signed up through the login screen
 * and its main screen is stopped, so the app runs with no screen in front. Then either a real chat
 * message from a second session or a built push intent reaches NotificationIntentService, which
 * the test runs itself through deliver. Results are read back from the shadow NotificationManager
 * and from the last badge-count broadcast. Every test calls newAccountInTheBackground before
 * anything is delivered.
 */
package com.vellemex.ghostapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vellemex.ghostapp.activities.LoginActivity;
import com.vellemex.ghostapp.activities.MainActivity;
import com.vellemex.ghostapp.common.PushConstants;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.controllers.EmailManager;
import com.vellemex.ghostapp.host.Launcher;
import com.vellemex.ghostapp.notifications.NotificationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTest {

    /** A new account, logged in, with the app sent to the background. */
    static void newAccountInTheBackground(String user) throws Exception {
        // setup() takes the login screen through create, start and resume, and the settle lets its
        // startup work finish before sign-up begins.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Launcher.settle(java.time.Duration.ofSeconds(4));
        Intent main = AccountsTest.signUp(login.get(), user, AccountsTest.PASSWORD, AccountsTest.PASSWORD);
        // The login activity is torn down before the main one is built from the Intent that signUp
        // returned, so only one screen is live.
        login.pause().stop().destroy();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, main).setup();
        // Pausing and stopping without destroying keeps the logged-in main screen around while
        // nothing is in the foreground.
        screen.pause().stop();
    }

    static List<Notification> notifications() {
        // Reads every notification posted so far through the Robolectric shadow of the system
        // notification service.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Runs the service for the intent as the system would. */
    static void deliver(Intent intent) {
        // create followed by startCommand with flags 0 and start id 1 mimics one start by the
        // system; the service is never bound.
        Robolectric.buildService(NotificationIntentService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Builds the push payload as a Bundle under KEY_DATA. The message is "You have a new "
     * followed by the type, so its text depends on the type constant passed in.
     */
    static Intent push(String type) {
        Bundle data = new Bundle();
        data.putString(PushConstants.KEY_TYPE, type);
        data.putString(PushConstants.KEY_TITLE, "GhostMail");
        data.putString(PushConstants.KEY_MESSAGE, "You have a new " + type);
        return new Intent(RuntimeEnvironment.getApplication(), NotificationIntentService.class).putExtra(PushConstants.KEY_DATA, data);
    }

    /**
     * Walks all broadcasts in order and keeps the extra of the last one with the badge action. If
     * counts 1 and then 2 were sent, it returns 2; if none was sent, it returns -1.
     */
    static int lastBadge() {
        List<Intent> broadcasts = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int badge = -1;
        for (Intent broadcast : broadcasts) {
            if (Launcher.BADGE_COUNT_UPDATE.equals(broadcast.getAction())) {
                badge = broadcast.getIntExtra("badge_count", -1);
            }
        }
        return badge;
    }

    @Test
    public void aChatMessageNotifiesAndCountsOnTheBadge() throws Exception {
        String eva = newUsername("eva");
        String finn = newUsername("finn");
        AccountsTest.newAccount(finn);
        newProcess();
        newAccountInTheBackground(eva);
        // Eva's side adds finn, and finn's separate session accepts, so the two are contacts
        // before any message is sent.
        inBackground(() -> {
            ApplicationController.getInstance().getContactManager().addNewContact(MailTest.address(finn));
            return null;
        });
        ContactsChatTest.OtherDevice finnPhone = new ContactsChatTest.OtherDevice(finn);
        try {
            inBackground(() -> {
                finnPhone.session.acceptContact(eva);
                return null;
            });
            Application app = RuntimeEnvironment.getApplication();
            // Clearing the started services makes the next one recorded the one triggered by the
            // chat message.
            shadowOf(app).clearStartedServices();

            finnPhone.send(MailTest.address(eva), "Ping");

            // A one-element array lets the polling lambda hand out the intent it found.
            Intent[] request = new Intent[1];
            // The app only requests the service, and Robolectric records that request without
            // running it, so the test delivers it explicitly.
            waitFor("the notification request", () -> (request[0] = shadowOf(app).getNextStartedService()) != null);
            deliver(request[0]);
            waitFor("the notification", () -> notifications().size() == 1);
            assertEquals(app.getString(R.string.chat_notification), shadowOf(notifications().get(0)).getContentText().toString());
            // The badge is 1 for the single unread chat message.
            assertEquals(1, lastBadge());
        } finally {
            finnPhone.close();
        }
    }

    @Test
    public void aMailPushNotifiesAndRaisesTheUnreadCount() throws Exception {
        newAccountInTheBackground(newUsername("gus"));
        EmailManager emailManager = ApplicationController.getInstance().getEmailManager();
        // The count is read before the push so the later check is relative to the starting value.
        int unread = emailManager.getUnreadCount();

        deliver(push(PushConstants.KEY_TYPE_VALUE_EMAIL));

        waitFor("the notification", () -> notifications().size() == 1);
        assertEquals("You have a new email", shadowOf(notifications().get(0)).getContentText().toString());
        waitFor("the unread count", () -> emailManager.getUnreadCount() == unread + 1);
    }

    @Test
    public void chatNotificationsComeAtMostOnceInThreeSeconds() throws Exception {
        newAccountInTheBackground(newUsername("hana"));

        // Two chat pushes are sent back to back, so the second falls well inside the three-second
        // window named by the test.
        deliver(push(NotificationIntentService.CHAT_MESSAGE_TYPE));
        waitFor("the first notification", () -> notifications().size() == 1);
        deliver(push(NotificationIntentService.CHAT_MESSAGE_TYPE));
        // The sleep and the settle give the second delivery time to post if it were going to. Only
        // one notification must then exist, checked both as a list and as the manager's size.
        Thread.sleep(500);
        Launcher.settle(java.time.Duration.ofMillis(100));
        assertEquals(1, notifications().size());
        assertEquals(1, shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
