/*
 * Drives the app end to end under Robolectric against the servers that UrlStorage names: tests
 * create fresh accounts, add and approve contacts through the contacts screen, and exchange sealed
 * chat messages and files with a second account. That second account runs as OtherDevice, an SDK
 * session plus its own XMPP connection, whose incoming messages collect in a queue that receive
 * and nextSealed take from oldest first. Helpers such as list, contactRow, rowOf and lastShown lay
 * out list views by hand so their rows exist to be read, and waitFor polling absorbs network and
 * main-looper delays. The fields main and phone are filled by befriend, and the phone is
 * disconnected after every test.
 */
package com.vellemex.ghostapp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vellemex.ghostapp.activities.ChatActivity;
import com.vellemex.ghostapp.activities.ComposeEmailActivity;
import com.vellemex.ghostapp.activities.MainActivity;
import com.vellemex.ghostapp.chat.ChatsHistory;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.controllers.UrlStorage;
import com.vellemex.ghostapp.fragments.ContactsFragment;
import com.vellemex.ghostapp.host.Launcher;
import com.vellemex.ghostapp.sdk.AttachmentMetaInfo;
import com.vellemex.ghostapp.sdk.ChatClientInfo;
import com.vellemex.ghostapp.sdk.Client;
import com.vellemex.ghostapp.sdk.ClientSession;
import com.vellemex.ghostapp.sdk.ClientTypes;
import com.vellemex.ghostapp.sdk.Contact;
import com.vellemex.ghostapp.sdk.KryptosException;
import com.vellemex.ghostapp.widgets.ContactsCompletionView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test makes its accounts with newUsername, so names from earlier runs on the same server
 * never collide.
 */
public class ContactsChatTest extends AppTest {

    /**
     * Asks AccountsTest.show for the screen and casts it; a different fragment coming back fails
     * here with a ClassCastException.
     */
    static ContactsFragment contacts(MainActivity main) {
        return (ContactsFragment) AccountsTest.show(main, 6);
    }

    /**
     * Robolectric runs no layout pass by itself, so the list is measured and laid out at 320 by
     * 2000 pixels here; only then does the ListView create child views, and only for the rows that
     * fit in that height.
     */
    static ListView list(ContactsFragment fragment) {
        ListView list = fragment.getView().findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        return list;
    }

    /**
     * Compares each laid-out child's contactName text exactly with the user; null means no such
     * row among the children, whether the user is absent, filtered out or below the laid-out
     * height.
     */
    static View contactRow(ContactsFragment fragment, String user) {
        ListView list = list(fragment);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.contactName);
            if (name != null && name.getText().toString().equals(user)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The contact's row once the list shows it; the list is rebuilt when contacts change. */
    static View rowOf(ContactsFragment fragment, String user) throws InterruptedException {
        if (contactRow(fragment, user) == null) {
            // what the user does when a contact is not listed yet: pull the list to refresh it
            fragment.onRefresh();
        }
        // A one-element array carries the row out of the lambda, which can only capture
        // effectively final locals; the condition both searches and stores, so the row returned is
        // the one that ended the wait.
        View[] row = new View[1];
        // waitFor fails with an AssertionError after 30 seconds, so a contact who never appears
        // fails the test instead of returning null.
        waitFor("the row of " + user, () -> (row[0] = contactRow(fragment, user)) != null);
        return row[0];
    }

    /** Adds the contact through the options menu's dialog; gives the error on the name field, or null. */
    static String addContact(MainActivity main, ContactsFragment fragment, String name) throws InterruptedException {
        // A dialog fragment still present under the tag "dialog" is reused while its dialog shows,
        // so after a refused name the next call types into the same open dialog without going
        // through the menu again.
        DialogFragment dialog = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("dialog");
        if (dialog == null || dialog.getDialog() == null) {
            // Clicking through the activity's shadow and settling the looper for 200 ms lets the
            // dialog fragment be committed and shown before it is looked up again.
            shadowOf(main).clickMenuItem(R.id.add_contact);
            Launcher.settle(Duration.ofMillis(200));
            dialog = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("dialog");
        }
        // dialog is reassigned above, so the lambda needs this effectively final copy.
        DialogFragment open = dialog;
        EditText username = dialog.getDialog().findViewById(R.id.username);
        username.setText(name);
        dialog.getDialog().findViewById(R.id.add).performClick();
        // Either outcome ends the wait: the dialog closing counts as success, an error set on the
        // name field as refusal. At the first test's first call an unknown name leaves the dialog
        // open with an error; the call with Bert closes it.
        waitFor("the new contact", () -> open.getDialog() == null || username.getError() != null);
        return username.getError() == null ? null : username.getError().toString();
    }

    /**
     * The contact list is fetched off the main thread; null means the user is not a contact at
     * all, which the removal check relies on. Any failure, the 30-second timeout included, becomes
     * an AssertionError, because callers use this inside BooleanSupplier lambdas that cannot throw
     * checked exceptions.
     */
    static Contact.ContactStatus statusOf(String user) {
        try {
            for (Contact contact : inBackground(() -> ApplicationController.getInstance().getClient().getClientSession().getContacts())) {
                if (contact.username.equals(user)) {
                    return contact.status;
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Anna asks for Bert, Bert approves, then his row's chat and mail buttons, the mail completion
     * and the deletion are each checked from Bert's side.
     */
    @Test
    public void aContactIsAskedApprovedAndOpensChatAndMail() throws Exception {
        String anna = newUsername("anna");
        String bert = newUsername("bert");
        // Bert's account is made first so that the app is left as Anna, the account made last, for
        // the first part.
        AccountsTest.newAccount(bert);
        MainActivity main = AccountsTest.newAccount(anna);
        ContactsFragment fragment = contacts(main);

        // The unknown name must be refused and must leave the dialog open, which the next line
        // needs when it reads that dialog's window.
        assertEquals(main.getString(R.string.error_not_known_username), addContact(main, fragment, newUsername("nobody")));
        android.view.Window window = ((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow();
        // The dialog's decor background must be a ColorDrawable of the light material background
        // colour; any other drawable fails the cast.
        assertEquals(main.getColor(R.color.background_material_light), ((android.graphics.drawable.ColorDrawable) window.getDecorView().getBackground()).getColor());
        assertEquals(null, addContact(main, fragment, bert));
        // A second request for the same name is refused, and on Anna's side Bert's status is
        // RequestedTo.
        assertEquals(main.getString(R.string.error_already_have_this_contact), addContact(main, fragment, bert));
        assertEquals(Contact.ContactStatus.RequestedTo, statusOf(bert));

        // logInAs switches the app to Bert, so the contacts screen is taken again from his
        // activity.
        main = MailTest.logInAs(bert);
        fragment = contacts(main);
        // fragment was assigned twice, so the lambdas below need this effectively final copy.
        ContactsFragment shown = fragment;
        View row = rowOf(fragment, anna);
        // A pending request shows the approve and ignore controls; after approval the list is
        // rebuilt, so each poll looks the row up afresh instead of holding the old view.
        assertEquals(View.VISIBLE, row.findViewById(R.id.approveIgnareLayout).getVisibility());
        row.findViewById(R.id.approveView).performClick();
        waitFor("the approval", () -> {
            View approved = contactRow(shown, anna);
            return approved != null && approved.findViewById(R.id.approveIgnareLayout).getVisibility() == View.GONE;
        });
        assertEquals(Contact.ContactStatus.Confirmed, statusOf(anna));

        // Each button is reached through rowOf again, as rebuilds replace the row views; the
        // started ChatActivity intent is only recorded by the shadow, and carries Anna's address
        // as the contact id.
        rowOf(fragment, anna).findViewById(R.id.chatContactButton).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(MailTest.address(anna), chat.getStringExtra(ChatActivity.EXTRA_CONTACT_ID));

        rowOf(fragment, anna).findViewById(R.id.emailContactButton).performClick();
        // The mail button must open the compose screen with the current mail already addressed to
        // Anna.
        ComposeEmailActivity compose = MailTest.next(main, ComposeEmailActivity.class);
        assertEquals(MailTest.address(anna), ApplicationController.getInstance().getEmailManager().getCurrentMail().to.get(0));
        ContactsCompletionView cc = compose.findViewById(R.id.cc);
        // what the field asks its completion list when the user types the first letters
        ((android.widget.Filterable) cc.getAdapter()).getFilter().filter(anna.substring(0, 4));
        // The four letters are the prefix that newUsername gave Anna's name; the wait asks for
        // exactly one suggestion, and it must be her address.
        waitFor("the completion", () -> cc.getAdapter().getCount() == 1);
        assertEquals(MailTest.address(anna), ((ContactsCompletionView.Contact) cc.getAdapter().getItem(0)).emailAddr);
        compose.finish();

        // The long click must be handled, so performLongClick returns true; the deletion is then
        // called on the fragment directly, and the wait needs both the session and the list to
        // lose Anna.
        assertTrue(rowOf(fragment, anna).findViewById(R.id.contactItemlayout).performLongClick());
        fragment.deleteContact(MailTest.address(anna));
        waitFor("the removal", () -> statusOf(anna) == null && contactRow(shown, anna) == null);
    }

    /** The other account on another device: its SDK session and its own chat connection. */
    static class OtherDevice {
        /**
         * The account's own SDK session, which seals and opens chat messages and accepts contacts.
         */
        final ClientSession session;
        /**
         * A chat connection separate from the app's, logged in under the resource "other".
         */
        final XMPPTCPConnection connection;
        /**
         * Each message arriving on the connection is appended by the listener the constructor
         * registers; being a FIFO queue, receive and nextSealed get the oldest first.
         */
        final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

        /**
         * Logs a new Client in with the shared test password off the main thread and hands its
         * session to the other constructor.
         */
        OtherDevice(String user) throws Exception {
            this(user, inBackground(() -> {
                Client client = new Client(UrlStorage.getConnectionServerUrl());
                client.login(user, AccountsTest.PASSWORD);
                return client.getClientSession();
            }));
        }

        /** A device of the account with this session: a chat connection of its own. */
        OtherDevice(String user, ClientSession session) throws Exception {
            this.session = session;
            ChatClientInfo info = inBackground(session::getChatInfo);
            // The connection logs in with the chat password taken from the session, not the
            // account password, and with its security mode disabled it runs without TLS.
            connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(user, info.chatPassword).setServiceName("ghostmail.com")
                    .setHost(UrlStorage.getServerHost()).setPort(5222).setResource("other")
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
            // connect and login block on the network, so they run on a background thread like the
            // app's own SDK calls, and the constructor waits for both.
            inBackground(() -> {
                connection.connect();
                connection.login();
                return null;
            });
            // Registered after login: each chat the manager reports gets a message listener that
            // queues every message it receives.
            ChatManager.getInstanceFor(connection).addChatListener((chat, local) -> chat.addMessageListener((c, message) -> received.add(message)));
        }

        void send(String to, String text) throws Exception {
            send(to, text, 0);
        }

        /**
         * The recipient is the part of the address before the first @, so "x@host" seals for "x";
         * destructSeconds becomes the message's timer, with 0 being what the two-argument send
         * passes. The sealed string then goes as the body of a new chat to the full address.
         */
        void send(String to, String text, int destructSeconds) throws Exception {
            inBackground(() -> {
                Vector<String> recipients = new Vector<>();
                recipients.add(to.split("@")[0]);
                String sealed = session.encryptChatMessage(new com.vellemex.ghostapp.sdk.ChatMessage(text, destructSeconds), recipients);
                ChatManager.getInstanceFor(connection).createChat(to).sendMessage(sealed);
                return null;
            });
        }

        /**
         * Takes the oldest queued message and opens it as coming from the given sender; naming the
         * wrong sender makes opening fail, as the recipients test below shows.
         */
        String receive(String from) throws Exception {
            waitFor("a chat message", () -> !received.isEmpty());
            Message message = received.poll();
            return inBackground(() -> session.decryptChatMessage(message.getBody(), from).body);
        }

        /**
         * Only the XMPP connection is closed; the session is left as it is.
         */
        void close() {
            connection.disconnect();
        }
    }

    /**
     * Builds the chat directly through Robolectric, created, started and resumed by setup, with
     * the address as contact id and the bare username as title, without going through the main
     * activity.
     */
    static ChatActivity openChat(MainActivity main, String contact) {
        Intent intent = new Intent(main, ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_CONTACT_ID, MailTest.address(contact))
                .putExtra(ChatActivity.EXTRA_CONTACT_TITLE, contact);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_message_edit)).setText(text);
        chat.findViewById(R.id.send_image_button).performClick();
    }

    /**
     * The list is laid out like the contacts list, but the last item's view is then asked from the
     * adapter directly, so the newest message is read even beyond the laid-out rows. Null when
     * there are no messages yet or the row has no txtMessage view.
     */
    static String lastShown(ChatActivity chat) {
        ListView messages = chat.findViewById(R.id.chat_messages_container);
        messages.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        messages.layout(0, 0, 320, 2000);
        if (messages.getAdapter() == null || messages.getAdapter().getCount() == 0) {
            return null;
        }
        View row = messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages);
        TextView text = row.findViewById(R.id.txtMessage);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Carl adds Dora from the app and Dora accepts on her phone; one message then goes each way,
     * and the count of 2 shows that both were stored in Carl's history for Dora.
     */
    @Test
    public void encryptedMessagesGoBothWaysThroughTheChatServerAndStayInHistory() throws Exception {
        String carl = newUsername("carl");
        String dora = newUsername("dora");
        AccountsTest.newAccount(dora);
        MainActivity main = AccountsTest.newAccount(carl);
        addContact(main, contacts(main), dora);
        OtherDevice doraPhone = new OtherDevice(dora);
        try {
            inBackground(() -> {
                doraPhone.session.acceptContact(carl);
                return null;
            });
            ChatActivity chat = openChat(main, dora);

            type(chat, "Hello Dora");
            assertEquals("Hello Dora", doraPhone.receive(carl));
            // The list is checked only after the phone got the message, so the shown message is
            // the one that actually went through.
            waitFor("the sent message", () -> "Hello Dora".equals(lastShown(chat)));

            doraPhone.send(MailTest.address(carl), "Hi Carl");
            waitFor("the answer", () -> "Hi Carl".equals(lastShown(chat)));
            assertEquals(2, ApplicationController.getInstance().getChatController().getMessagesCountForContact(MailTest.address(dora)));
        } finally {
            doraPhone.close();
        }
    }

    /**
     * Filled by befriend; tests that do not call it leave phone null, which putThePhoneAway
     * checks.
     */
    private MainActivity main;
    private OtherDevice phone;

    /** Two new accounts that are each other's contacts: the app logged in as the first, the other on its phone. */
    private void befriend(String me, String other) throws Exception {
        // The other account is made first so that the app is left logged in as me.
        AccountsTest.newAccount(other);
        main = AccountsTest.newAccount(me);
        phone = contactsWith(me, other);
    }

    @After
    public void putThePhoneAway() {
        if (phone != null) {
            phone.close();
        }
    }

    /**
     * The app adds the other through its ContactManager and the other's new device accepts, so
     * both sides are confirmed without the contacts screen; the device stays connected until it is
     * closed.
     */
    static OtherDevice contactsWith(String me, String other) throws Exception {
        inBackground(() -> {
            ApplicationController.getInstance().getContactManager().addNewContact(MailTest.address(other));
            return null;
        });
        OtherDevice phone = new OtherDevice(other);
        inBackground(() -> {
            phone.session.acceptContact(me);
            return null;
        });
        return phone;
    }

    /**
     * Emil sends a text file from the gallery picker and Fred opens it byte for byte; Fred then
     * sends five bytes back, and tapping them in Emil's chat hands a saved copy to a document
     * viewer.
     */
    @Test
    public void filesGoBothWaysSealedAndOpen() throws Exception {
        String emil = newUsername("emil");
        String fred = newUsername("fred");
        befriend(emil, fred);
        ChatActivity chat = openChat(main, fred);
        File notes = new File(main.getCacheDir(), "plan.txt");
        Files.write(notes.toPath(), "Meet at noon".getBytes(StandardCharsets.UTF_8));

        // pickFile runs the two clicks that open the picker and answers the picker with the notes
        // file.
        MailTest.pickFile(chat, () -> {
            chat.findViewById(R.id.chat_attach_file).performClick();
            chat.findViewById(R.id.chat_attach_menu_gallery).performClick();
        }, notes);

        waitFor("the file message", () -> !phone.received.isEmpty());
        Message message = phone.received.poll();
        // Opening the message gives only the attachment's metadata, its name here; the file itself
        // is fetched next.
        com.vellemex.ghostapp.sdk.ChatMessage opened = inBackground(() -> phone.session.decryptChatMessage(message.getBody(), emil));
        assertEquals("plan.txt", opened.attachment.name);
        File sealed = new File(main.getCacheDir(), "sealed");
        File plain = new File(main.getCacheDir(), "plain");
        // Fred downloads the sealed bytes by their uuid into one file and opens them into another;
        // equal bytes with the original prove the file went through sealed and came back whole.
        inBackground(() -> {
            phone.session.downloadChatAttachment(opened.attachment.uuid, sealed);
            phone.session.decryptChatAttachment(opened.attachment, sealed, plain);
            return null;
        });
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(plain.toPath()));

        File photo = new File(main.getCacheDir(), "answer.bin");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4, 5});
        // The answer is built by hand as the phone's app would: empty text, the file uploaded for
        // Emil, then the message sealed for Emil alone and sent on the phone's connection.
        inBackground(() -> {
            com.vellemex.ghostapp.sdk.ChatMessage answer = new com.vellemex.ghostapp.sdk.ChatMessage("");
            answer.attachment = phone.session.uploadChatAttachment(photo, emil);
            Vector<String> to = new Vector<>();
            to.add(emil);
            ChatManager.getInstanceFor(phone.connection).createChat(MailTest.address(emil)).sendMessage(phone.session.encryptChatMessage(answer, to));
            return null;
        });
        // The device's only viewer takes PDF documents: the file goes to it as an application file.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter documents = new IntentFilter(Intent.ACTION_VIEW);
        documents.addCategory(Intent.CATEGORY_DEFAULT);
        documents.addDataType("application/pdf");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, documents);
        ListView messages = chat.findViewById(R.id.chat_messages_container);
        // Two rows are expected, Emil's own file and the answer, so the answer sits at index 1.
        waitFor("the file", () -> messages.getAdapter().getCount() == 2);
        View row = messages.getAdapter().getView(1, null, messages);
        row.performClick();
        Intent[] open = new Intent[1];
        waitFor("the opened file", () -> (open[0] = shadowOf(chat).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, open[0].getAction());
        // resolveActivity finds the viewer only if the intent matches its one filter, ACTION_VIEW
        // with application/pdf.
        assertEquals(viewer, open[0].resolveActivity(main.getPackageManager()));
        // The intent's data points at a local file holding exactly the five bytes sent, so the app
        // saved the opened attachment before starting the viewer.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(new File(open[0].getData().getPath()).toPath()));
    }

    /** Takes the attachment of the next message the phone gets, as its app would open it. */
    static com.vellemex.ghostapp.sdk.ChatMessage nextSealed(OtherDevice phone, String from) throws Exception {
        waitFor("a message", () -> !phone.received.isEmpty());
        Message message = phone.received.poll();
        // The message is opened with the given sender; its attachment is only described, by the
        // metadata the tests then check.
        return inBackground(() -> phone.session.decryptChatMessage(message.getBody(), from));
    }

    /** The camera app: it writes what it took to the file the app asked for, and answers. */
    static void takeWithCamera(ChatActivity chat, int button, byte[] taken) throws Exception {
        // With the permissions granted beforehand, the app's permission checks pass and it starts
        // the capture intent without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        chat.findViewById(R.id.chat_attach_file).performClick();
        chat.findViewById(button).performClick();
        // The shadow only records the capture intent; its EXTRA_OUTPUT Uri names the file the app
        // expects, and writing the bytes there stands in for the camera.
        Intent capture = shadowOf(chat).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), taken);
        // The result comes back as RESULT_OK with no data intent, and the 200 ms settle lets the
        // app handle it before the next step.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        Launcher.settle(Duration.ofMillis(200));
    }

    @Test
    public void photosVideosAndRecordingsAreSent() throws Exception {
        String gert = newUsername("gert");
        String hedi = newUsername("hedi");
        befriend(gert, hedi);
        ChatActivity chat = openChat(main, hedi);
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // A blank 400 by 300 bitmap compressed as JPEG at quality 90 gives real image bytes, and
        // the phone must find a thumbnail beside the IMAGE attachment.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);

        takeWithCamera(chat, R.id.chat_attach_menu_photo, picture.toByteArray());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        com.vellemex.ghostapp.sdk.ChatMessage photo = nextSealed(phone, gert);
        assertEquals(AttachmentMetaInfo.AttachmentType.IMAGE, photo.attachment.attachmentType);
        assertNotNull(photo.thumbnail);

        // The phone only checks that these bytes arrive typed as VIDEO.
        takeWithCamera(chat, R.id.chat_attach_menu_video, new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        assertEquals(AttachmentMetaInfo.AttachmentType.VIDEO, nextSealed(phone, gert).attachment.attachmentType);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.chat_attach_file).performClick();
        chat.findViewById(R.id.chat_attach_menu_audio).performClick();
        Launcher.settle(Duration.ofMillis(100));
        AlertDialog recorder = (AlertDialog) ShadowDialog.getLatestDialog();
        // The recorder dialog's positive button is pressed once before the test writes the
        // recording and twice after; the file is the one the activity keeps in outputCapturedFile,
        // read by reflection.
        recorder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File recording = ((File) ReflectionHelpers.getField(chat, "outputCapturedFile"));
        Files.write(recording.toPath(), new byte[]{1, 1, 2, 3, 5, 8});
        recorder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        recorder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        com.vellemex.ghostapp.sdk.ChatMessage audio = nextSealed(phone, gert);
        assertEquals(AttachmentMetaInfo.AttachmentType.AUDIO, audio.attachment.attachmentType);
        // A size of 6 shows the sent attachment is exactly the six bytes written.
        assertEquals(6, audio.attachment.size);
    }

    /**
     * Twenty-two messages arrive unread; opening the chat shows all of them and clears the count,
     * a reopened chat shows a page of 20 and the refresh brings the other 2, a one-second message
     * burns, and deleting empties the history.
     */
    @Test
    public void historyIsCountedAsUnreadPagedDestroyedAndDeleted() throws Exception {
        String ivan = newUsername("ivan");
        String jana = newUsername("jana");
        befriend(ivan, jana);
        ChatsHistory history = ApplicationController.getInstance().getChatController().getChatsHistory();
        String janaId = MailTest.address(jana);
        for (int i = 1; i <= 22; i++) {
            phone.send(MailTest.address(ivan), "Message " + i);
        }
        waitFor("the unread messages", () -> history.getUnreadMsgCount(janaId) == 22);

        ChatActivity chat = openChat(main, jana);
        ListView messages = chat.findViewById(R.id.chat_messages_container);
        waitFor("all unread shown", () -> messages.getAdapter() != null && messages.getAdapter().getCount() == 22);
        assertEquals(0, history.getUnreadMsgCount(janaId));
        chat.finish();

        ChatActivity again = openChat(main, jana);
        ListView page = again.findViewById(R.id.chat_messages_container);
        waitFor("the newest page", () -> page.getAdapter() != null && page.getAdapter().getCount() == 20);
        ((SwipeRefreshLayout.OnRefreshListener) again).onRefresh();
        waitFor("the older page", () -> page.getAdapter().getCount() == 22);

        phone.send(MailTest.address(ivan), "Burn after reading", 1);
        waitFor("the burning message", () -> "Burn after reading".equals(lastShown(again)));
        // With 23 messages stored, the count falling back to 22 shows the one-second message left
        // the history while the earlier ones stayed.
        waitFor("its destruction", () -> history.getMessagesCountForContact(janaId) == 22);

        again.findViewById(R.id.chat_delete_completely).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deleted chat", () -> history.getMessagesCountForContact(janaId) == 0);
    }

    @Test
    public void aMessageThatCannotBeSealedShowsWhy() throws Exception {
        MainActivity main = AccountsTest.newAccount(newUsername("xena"));
        // a chat with an account that no longer exists: there is no key to seal for
        ChatActivity chat = openChat(main, newUsername("gone"));
        // The expected text is built from a KryptosException with kUsernameNotExist through
        // getMessage(chat), so the test compares with the app's own wording rather than fixed
        // text.
        String why = new KryptosException(ClientTypes.ErrorCode.kUsernameNotExist).getMessage(chat);

        // Clearing the toasts first keeps an earlier identical toast from ending the wait.
        ShadowToast.reset();
        type(chat, "Still there?");
        waitFor("the error", () -> why.equals(ShadowToast.getTextOfLatestToast()));

        File notes = new File(main.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "Notes".getBytes(StandardCharsets.UTF_8));
        ShadowToast.reset();
        // The same error must also stop a file, picked through the gallery as in the file test.
        MailTest.pickFile(chat, () -> {
            chat.findViewById(R.id.chat_attach_file).performClick();
            chat.findViewById(R.id.chat_attach_menu_gallery).performClick();
        }, notes);
        waitFor("the error", () -> why.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aMessageReadWithItsTimerRunningStaysSealedInTheHistory() throws Exception {
        String ulla = newUsername("ulla");
        String vito = newUsername("vito");
        befriend(ulla, vito);
        ChatsHistory history = ApplicationController.getInstance().getChatController().getChatsHistory();
        String vitoId = MailTest.address(vito);
        // A timer of 3600 seconds cannot run out during the test, so the message stays in the
        // history throughout.
        phone.send(MailTest.address(ulla), "Burn within the hour", 3600);
        waitFor("the unread message", () -> history.getUnreadMsgCount(vitoId) == 1);

        // what the chat does when it is left: all counts as read; the next page sets the timer
        history.markAllMessagesAsRead(vitoId);
        // Reading through getMessagesForContact gives the plain text.
        assertEquals("Burn within the hour", inBackground(() -> history.getMessagesForContact(vitoId, 0, 20).get(0).getMessage()));
        // The record taken by date range, from the epoch to now, must not hold the plain text.
        com.vellemex.ghostapp.chat.ChatMessage stored = history.getMessagesInRange(new java.util.Date(0), new java.util.Date()).get(0);
        assertNotEquals("Burn within the hour", stored.getMessage());
        // Reading again still gives the plain text, so marking as read and the running timer
        // neither destroyed the message nor left it stored in plain form.
        assertEquals("Burn within the hour", inBackground(() -> history.getMessagesForContact(vitoId, 0, 20).get(0).getMessage()));
    }

    /** The device's network going off or on, as the system tells the app. */
    static void network(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports Wi-Fi as the active network, connected or disconnected, and the
        // CONNECTIVITY_ACTION broadcast lets the app's receivers react; the settle gives them 200
        // ms.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Launcher.settle(Duration.ofMillis(200));
    }

    @Test
    public void aMessageWrittenOfflineIsSentOnReconnect() throws Exception {
        String kurt = newUsername("kurt");
        String lena = newUsername("lena");
        befriend(kurt, lena);
        ChatActivity chat = openChat(main, lena);
        network(false);
        type(chat, "Written offline");
        waitFor("the queued message", () -> "Written offline".equals(lastShown(chat)));
        // Half a second with an empty queue shows nothing reached the phone while offline, at
        // least within that time.
        Thread.sleep(500);
        assertTrue(phone.received.isEmpty());

        network(true);
        // After the network returns the queued message must arrive without being typed again.
        assertEquals("Written offline", phone.receive(kurt));
    }

    @Test
    public void messagesSentWhileLoggedOutComeFromTheArchive() throws Exception {
        String mona = newUsername("mona");
        String nico = newUsername("nico");
        befriend(mona, nico);
        ApplicationController.getInstance().logout(main);
        // The wait makes sure the app's chat connection is gone before the phone sends, so the
        // message cannot be delivered live.
        waitFor("logout", () -> !ApplicationController.getInstance().getChatController().isConnected());

        phone.send(MailTest.address(mona), "While you were away");

        MailTest.logInAs(mona);
        ChatsHistory history = ApplicationController.getInstance().getChatController().getChatsHistory();
        // After logging back in, exactly one message, the one sent meanwhile, must be brought into
        // the history.
        waitFor("the archived message", () -> history.getMessagesCountForContact(MailTest.address(nico)) == 1);
        assertEquals("While you were away", history.getLastContactMessage(MailTest.address(nico)).getMessage());
    }

    @Test
    public void theListShowsPresenceAndStatusAndIsSearched() throws Exception {
        String olga = newUsername("olga");
        String paul = newUsername("paul");
        befriend(olga, paul);
        // The phone's connection announces itself available with a status text, which Olga's row
        // must show next to the online label.
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus("On the road");
        inBackground(() -> {
            phone.connection.sendStanza(presence);
            return null;
        });
        ContactsFragment fragment = contacts(main);
        // A counter in an array, as the lambda cannot change a local; every tenth failed poll
        // refreshes the list.
        int[] polls = {0};
        waitFor("the presence", () -> {
            View row = contactRow(fragment, paul);
            boolean shown = row != null && main.getString(R.string.online).equals(((TextView) row.findViewById(R.id.onlineStatusTextView)).getText().toString())
                    && "On the road".equals(((TextView) row.findViewById(R.id.statusTextView)).getText().toString());
            if (!shown && ++polls[0] % 10 == 0) {
                // the user pulls the list to refresh it
                fragment.onRefresh();
            }
            return shown;
        });

        // filter narrows the rows; each settle lets the list rebuild before the row is looked for.
        fragment.filter("zz");
        Launcher.settle(Duration.ofMillis(100));
        assertEquals(null, contactRow(fragment, paul));
        // The first three letters come from the prefix newUsername gave Paul's name, so his row
        // must show again.
        fragment.filter(paul.substring(0, 3));
        Launcher.settle(Duration.ofMillis(100));
        assertNotNull(contactRow(fragment, paul));
    }

    @Test
    public void theInvitationIsSharedWhileTheListIsEmpty() throws Exception {
        String rita = newUsername("rita");
        MainActivity main = AccountsTest.newAccount(rita);
        // A new account has no contacts, so the invitation text must become visible.
        ContactsFragment fragment = contacts(main);
        TextView invite = fragment.getView().findViewById(R.id.invite_text_view);
        waitFor("the invitation link", () -> invite.getVisibility() == View.VISIBLE);

        invite.performClick();

        // The chooser is read from the application's shadow; the intent it wraps in EXTRA_INTENT
        // must be a SEND whose text carries Rita's address.
        Intent chooser = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(MailTest.address(rita)));
    }

    @Test
    public void aMessageOpensOnlyForItsRecipientsFromItsRealSender() throws Exception {
        String sara = newUsername("sara");
        String tom = newUsername("tom");
        String uwe = newUsername("uwe");
        AccountsTest.newAccount(tom);
        AccountsTest.newAccount(uwe);
        AccountsTest.newAccount(sara);
        ClientSession mine = ApplicationController.getInstance().getClient().getClientSession();
        Vector<String> to = new Vector<>();
        to.add(tom);
        // Sara, the app's account, seals for Tom alone.
        String sealed = inBackground(() -> mine.encryptChatMessage(new com.vellemex.ghostapp.sdk.ChatMessage("For Tom"), to));
        OtherDevice tomPhone = new OtherDevice(tom);
        OtherDevice uwePhone = new OtherDevice(uwe);
        try {
            // Tom opens it when Sara is named as sender.
            assertEquals("For Tom", inBackground(() -> tomPhone.session.decryptChatMessage(sealed, sara).body));
            // The sender's own session can open what it sealed.
            assertEquals("For Tom", inBackground(() -> mine.decryptChatMessage(sealed, sara).body));
            // Naming Uwe as sender fails verification, even for the true recipient.
            assertEquals(ClientTypes.ErrorCode.kVerificationError, decryptError(tomPhone.session, sealed, uwe));
            // Uwe was not a recipient, so his session cannot open it at all; text that was never
            // sealed fails the same way.
            assertEquals(ClientTypes.ErrorCode.kCryptoError, decryptError(uwePhone.session, sealed, sara));
            assertEquals(ClientTypes.ErrorCode.kCryptoError, decryptError(tomPhone.session, "not a sealed message", sara));
        } finally {
            tomPhone.close();
            uwePhone.close();
        }
    }

    /**
     * Returns the error code of the failed opening, or null when it succeeded, so an unexpected
     * success shows as a mismatch against null.
     */
    private static ClientTypes.ErrorCode decryptError(ClientSession session, String sealed, String sender) throws Exception {
        return inBackground(() -> {
            try {
                session.decryptChatMessage(sealed, sender);
                return null;
            } catch (KryptosException e) {
                return e.getErrorCode();
            }
        });
    }

    @Test
    public void aMessageSentFromAnotherDeviceOfTheUserJoinsTheHistory() throws Exception {
        String vera = newUsername("vera");
        String walt = newUsername("walt");
        befriend(vera, walt);
        // The tablet shares the app's own session and keys but has its own connection, so it
        // counts as another device of Vera.
        OtherDevice veraTablet = new OtherDevice(vera, ApplicationController.getInstance().getClient().getClientSession());
        try {
            veraTablet.send(MailTest.address(walt), "Sent from the tablet");

            assertEquals("Sent from the tablet", phone.receive(vera));
            ChatsHistory history = ApplicationController.getInstance().getChatController().getChatsHistory();
            // The copy of the tablet's message must join the app's history once, marked as
            // outgoing.
            waitFor("the carbon copy", () -> history.getMessagesCountForContact(MailTest.address(walt)) == 1);
            assertTrue(history.getLastContactMessage(MailTest.address(walt)).isOutgoingMessage());
        } finally {
            veraTablet.close();
        }
    }
}
