/*
 * End-to-end Robolectric tests of the mail features: accounts are created, mail is composed, sent,
 * listed, read, tagged, deleted and attached through the app's own activities, menus and dialogs,
 * and the outcome is checked both on screen and in the mailboxes read back through the client
 * session. The static helpers form a chain: compose() or a click starts an activity and next()
 * builds it from the recorded intent, addRecipient() and write() fill the composer, send() reports
 * the refusal toast, and mailList(), row() and mailMenu() drive the lists. Tests switch users with
 * logInAs(), so mailbox reads follow whichever user logged in last. pickFile() stands in for the
 * system picker by registering PickedFiles, which answers queries for the handed-back Uri.
 */
package com.vellemex.ghostapp;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.onegravity.rteditor.RTEditText;
import com.vellemex.ghostapp.activities.ComposeEmailActivity;
import com.vellemex.ghostapp.activities.MainActivity;
import com.vellemex.ghostapp.activities.ReadMailActivity;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.controllers.EmailManager;
import com.vellemex.ghostapp.controllers.UrlStorage;
import com.vellemex.ghostapp.host.Launcher;
import com.vellemex.ghostapp.sdk.Client;
import com.vellemex.ghostapp.sdk.ClientTypes;
import com.vellemex.ghostapp.sdk.Mail;
import com.vellemex.ghostapp.widgets.ContactsCompletionView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MailTest extends AppTest {

    /**
     * Restarts through restart() and logs in with the shared test password, then builds and fully
     * sets up MainActivity from the intent the login returns; the tests call mails() after this to
     * read that user's mailboxes.
     */
    static MainActivity logInAs(String user) throws Exception {
        Intent main = AccountsTest.logIn(restart(), user, AccountsTest.PASSWORD, false);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /**
     * Every test account lives on the same domain, so the full address is just the user name with
     * the fixed domain appended.
     */
    static String address(String user) {
        return user + "@ghostmail.com";
    }

    /** The mailbox as the backend holds it for the logged-in user, newest first. */
    static Vector<Mail> mails(ClientTypes.Mailbox mailbox) {
        try {
            // Any failure of the session call becomes an AssertionError, so helpers such as
            // readFlag and lambdas passed to waitFor can call this without declaring checked
            // exceptions.
            return inBackground(() -> ApplicationController.getInstance().getClient().getClientSession().getAllMails(mailbox));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the last step of the app asked for. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Each call takes the next recorded start off the activity's shadow, so it must come once
        // per started activity, right after the action that started it; a different target fails
        // the assertion below.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the composer with the mail, as the app's own callers do. */
    static ComposeEmailActivity compose(Activity from, Mail mail) throws Exception {
        // The manager starts the composer from the given activity, and next() then builds the
        // composer from the intent it started.
        ApplicationController.getInstance().getEmailManager().composeEmail(from, mail);
        return next(from, ComposeEmailActivity.class);
    }

    /** A recipient picked in a field, as from the completion list. */
    static void addRecipient(ComposeEmailActivity compose, int field, String address) {
        // Only the address is set on the contact, and it is added to the token field directly,
        // bypassing typing and the completion list.
        ContactsCompletionView.Contact contact = new ContactsCompletionView.Contact();
        contact.emailAddr = address;
        ((ContactsCompletionView) compose.findViewById(field)).addObject(contact);
        // The settle gives the field's listeners time to react, such as showing the
        // outside-address warning checked in the refusal test.
        Launcher.settle(Duration.ofMillis(100));
    }

    static void write(ComposeEmailActivity compose, String subject, String body) {
        ((EditText) compose.findViewById(R.id.subject)).setText(subject);
        RTEditText editor = compose.findViewById(R.id.rtEditText);
        // Inserting at 0 puts the text ahead of whatever the editor already holds, such as a
        // signature that the composer may have put there.
        editor.getText().insert(0, body);
    }

    /** Sends through the menu; gives the toast shown when the mail is refused, or null once it is sent. */
    static String send(ComposeEmailActivity compose) throws InterruptedException {
        // Clearing first keeps a toast from an earlier attempt from being taken for this attempt's
        // refusal.
        ShadowToast.reset();
        shadowOf(compose).clickMenuItem(R.id.send);
        // The wait ends on either outcome: the composer finishing means the mail went out, a toast
        // means it was refused.
        waitFor("sending", () -> compose.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        // Finishing is checked first, so a toast shown after a successful send is not reported as
        // a refusal.
        return compose.isFinishing() ? null : ShadowToast.getTextOfLatestToast();
    }

    static RecyclerView mailList(MainActivity main, int page) throws InterruptedException {
        // The page index is also the index into Mailbox.values(), so page 1 lists kSent's mails
        // and page 5 kSpam's in these tests.
        RecyclerView list = AccountsTest.show(main, page).getView().findViewById(R.id.recyclerView);
        // The adapter holds one item more than the mails it shows, and the first page shows at
        // most 10: 12 mails give 11 items, an empty mailbox gives 1.
        int firstPage = Math.min(mails(ClientTypes.Mailbox.values()[page]).size(), 10);
        waitFor("the mail list", () -> list.getAdapter().getItemCount() == firstPage + 1);
        return list;
    }

    static View row(RecyclerView list, int position) {
        // A fixed 320 by 4000 pixel layout binds enough rows; without a bound holder for the
        // position, findViewHolderForAdapterPosition gives null and the next line fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 4000);
        // Binding a row near the end of a page is enough to make the list load more, which the
        // paging test relies on with row 9.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String subjectAt(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.subject)).getText().toString();
    }

    /** Long-clicks the mail and picks the entry of its menu. */
    static void mailMenu(RecyclerView list, int position, int item) {
        // The long click opens the mail's popup; the listener is then called directly with the
        // menu item found by id instead of clicking inside the popup.
        row(list, position).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * Clicks the positive button of the most recent dialog, which must be a support-library
     * AlertDialog or the cast fails.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Sends the mail through the app's own mail manager, off the main thread as the app does. */
    static void sendFromApp(Activity activity, Mail mail) throws Exception {
        EmailManager emailManager = ApplicationController.getInstance().getEmailManager();
        inBackground(() -> {
            emailManager.sendEmail(activity, mail);
            return null;
        });
    }

    static Mail mailTo(String recipient, String subject) {
        // The body is derived from the subject, so mailTo(x, "Report") carries "Body of Report",
        // the text the read test looks for in the shown body.
        Mail mail = new Mail();
        mail.to.add(recipient);
        mail.subject = subject;
        mail.body = "Body of " + subject;
        return mail;
    }

    @Test
    public void aMailSentToAnotherAccountArrivesInItsInboxAndStaysInSent() throws Exception {
        String anna = newUsername("anna");
        String bert = newUsername("bert");
        AccountsTest.newAccount(bert);
        MainActivity main = AccountsTest.newAccount(anna);
        // Five hours are stored as 18,000,000 ms; the received mail's autoDestructHours of 5 shows
        // the preference travelled with the mail.
        ApplicationPreferences.getInstance(main).setMailAutodestructTime(TimeUnit.HOURS.toMillis(5));

        ComposeEmailActivity compose = compose(main, new Mail());
        addRecipient(compose, R.id.to, address(bert));
        write(compose, "Hello", "Hi Bert");
        assertEquals(null, send(compose));
        // Page 1 is the sent list, where the new mail must be the newest.
        assertEquals("Hello", subjectAt(mailList(main, 1), 0));

        main = logInAs(bert);
        RecyclerView inbox = mailList(main, 0);
        // Two items: the one received mail plus the list's extra item.
        assertEquals(2, inbox.getAdapter().getItemCount());
        assertEquals("Hello", subjectAt(inbox, 0));
        Mail received = mails(ClientTypes.Mailbox.kInbox).get(0);
        assertEquals(address(anna), received.from);
        assertTrue(received.body.contains("Hi Bert"));
        // The received body carries the default signature, so the composer appends it to what was
        // written.
        assertTrue(received.body.contains(main.getString(R.string.default_signature)));
        assertEquals(5, received.autoDestructHours);
    }

    @Test
    public void composeRefusesWhatCannotBeSentAndWarnsOfOutsideAddresses() throws Exception {
        MainActivity main = AccountsTest.newAccount(newUsername("carl"));
        String dora = newUsername("dora");

        ComposeEmailActivity compose = compose(main, new Mail());
        write(compose, "Subject", "Text");
        // The refusals are checked in turn; with no recipient at all the no-recipient toast comes
        // first.
        assertEquals(main.getString(R.string.error_no_recipient), send(compose));

        addRecipient(compose, R.id.to, "nobody@elsewhere.example");
        // An address outside the app's domain shows the warning as soon as it is added.
        assertEquals(View.VISIBLE, compose.findViewById(R.id.compose_warning).getVisibility());
        addRecipient(compose, R.id.cc, address("someone"));
        // Mixing that outside address with an app-domain address in cc is refused as a mix of
        // plain and encrypted mail.
        assertEquals(main.getString(R.string.error_plain_and_encrypted_mail), send(compose));

        // A fresh composer is opened for each case, because the previous one still holds its
        // recipients.
        compose = compose(main, new Mail());
        addRecipient(compose, R.id.to, address(dora));
        // No subject was written here, so the empty-subject check is what refuses it.
        assertEquals(main.getString(R.string.error_subject_is_empty), send(compose));

        compose = compose(main, new Mail());
        // An address with nothing after the at sign is refused as not a correct recipient.
        addRecipient(compose, R.id.to, "dora@");
        write(compose, "Subject", "Text");
        assertEquals(main.getString(R.string.error_specify_correct_recipient), send(compose));

        compose = compose(main, new Mail());
        // Eleven outside recipients trip the too-many-usernames refusal.
        for (int i = 0; i < 11; i++) {
            addRecipient(compose, R.id.to, "friend" + i + "@elsewhere.example");
        }
        write(compose, "Subject", "Text");
        assertEquals(main.getString(R.string.error_too_many_usernames), send(compose));

        compose = compose(main, new Mail());
        // dora never got an account, so the mail to her app address is refused as a nonexistent
        // address.
        addRecipient(compose, R.id.to, address(dora));
        write(compose, "Subject", "Text");
        assertEquals(main.getString(R.string.error_email_does_not_exist), send(compose));

        File big = new File(main.getCacheDir(), "big.bin");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // setLength grows the file to 21,000,000 bytes without writing data, which is enough
            // for the size check on attaching to refuse it.
            file.setLength(21_000_000);
        }
        ShadowToast.reset();
        pickFile(compose, R.id.attach, big);
        assertEquals(main.getString(R.string.error_max_attachment_size_exceeded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theInboxPagesByTenAndEachMailboxHasItsEmptyText() throws Exception {
        String fred = newUsername("fred");
        AccountsTest.newAccount(fred);
        String emil = newUsername("emil");
        MainActivity inboxOwner = AccountsTest.newAccount(emil);
        // The inbox is empty, and refreshed, before the mails come.
        RecyclerView inbox = mailList(inboxOwner, 0);
        ((SwipeRefreshLayout.OnRefreshListener) AccountsTest.page(inboxOwner)).onRefresh();
        // The first refresh runs on the empty inbox before any mail arrives.
        Launcher.settle(Duration.ofMillis(300));
        // A second client logged in as fred sends the mails straight through its session, with no
        // screen involved.
        Client otherDevice = new Client(UrlStorage.getConnectionServerUrl());
        inBackground(() -> {
            otherDevice.login(fred, AccountsTest.PASSWORD);
            for (int i = 1; i <= 12; i++) {
                otherDevice.getClientSession().sendMail(mailTo(address(emil), "Mail " + i));
            }
            return null;
        });

        ((SwipeRefreshLayout.OnRefreshListener) AccountsTest.page(inboxOwner)).onRefresh();
        // Eleven items are ten mails of the first page plus the extra item; newest first puts Mail
        // 12 at position 0.
        waitFor("the first page", () -> inbox.getAdapter().getItemCount() == 11);
        assertEquals("Mail 12", subjectAt(inbox, 0));
        // Binding row 9, the last mail of the first page, makes the list fetch the next page,
        // giving 12 mails plus the extra item.
        row(inbox, 9);
        waitFor("the second page", () -> inbox.getAdapter().getItemCount() == 13);
        assertEquals("Mail 1", subjectAt(inbox, 11));

        inBackground(() -> {
            otherDevice.getClientSession().sendMail(mailTo(address(emil), "Mail 13"));
            return null;
        });
        ((SwipeRefreshLayout.OnRefreshListener) AccountsTest.page(inboxOwner)).onRefresh();
        // A refresh after one more mail brings the count to 14, with the new mail on top.
        waitFor("the refresh", () -> inbox.getAdapter().getItemCount() == 14);
        assertEquals("Mail 13", subjectAt(inbox, 0));

        // Page 3 is the starred list; with no starred mail it holds only the extra item and shows
        // its own empty text.
        RecyclerView starred = mailList(inboxOwner, 3);
        TextView empty = AccountsTest.page(inboxOwner).getView().findViewById(R.id.emptyListText);
        waitFor("the empty text", () -> inboxOwner.getString(R.string.no_emails_marked_as_starred).equals(empty.getText().toString())
                && empty.getVisibility() == View.VISIBLE);
        assertEquals(1, starred.getAdapter().getItemCount());
    }

    @Test
    public void eachMailHasItsMenuInTheList() throws Exception {
        String gina = newUsername("gina");
        AccountsTest.newAccount(gina);
        String hugo = newUsername("hugo");
        MainActivity main = AccountsTest.newAccount(hugo);
        for (String subject : new String[]{"First", "Second"}) {
            Mail mail = mailTo(address(gina), subject);
            mail.cc.add(address(hugo));
            sendFromApp(main, mail);
            // Keeps the two sends apart in time; the checks below expect Second, the later one, at
            // the top of the list.
            Thread.sleep(5);
        }

        MainActivity owner = logInAs(gina);
        RecyclerView list = mailList(owner, 0);
        // The same menu entry toggles the flag, so the first pick marks Second read and the pick
        // below marks it unread again.
        mailMenu(list, 0, R.id.mark_as_read_menu);
        waitFor("read", () -> readFlag("Second"));
        ((SwipeRefreshLayout.OnRefreshListener) AccountsTest.page(owner)).onRefresh();
        // The list row only drops its status mark after a refresh reloads the mail as read.
        waitFor("the read mark", () -> row(list, 0).findViewById(R.id.statusView).getVisibility() == View.GONE);
        mailMenu(list, 0, R.id.mark_as_read_menu);
        waitFor("unread", () -> !readFlag("Second"));

        mailMenu(list, 0, R.id.reply_all_menu);
        ComposeEmailActivity reply = next(owner, ComposeEmailActivity.class);
        assertEquals("RE: Second", ((EditText) reply.findViewById(R.id.subject)).getText().toString());
        Mail replied = ApplicationController.getInstance().getEmailManager().getCurrentMail();
        // Reply-all addresses the sender hugo, who was also in cc, and the reply keeps one cc
        // address.
        assertTrue(replied.to.get(0).contains(hugo));
        assertEquals(1, replied.cc.size());
        reply.finish();

        mailMenu(list, 0, R.id.forward_menu);
        assertEquals("FW: Second", ((EditText) next(owner, ComposeEmailActivity.class).findViewById(R.id.subject)).getText().toString());

        // Position 1 is First, the older mail; once it is spam, page 5 lists it.
        mailMenu(list, 1, R.id.mark_as_spam_menu);
        waitFor("spam", () -> mails(ClientTypes.Mailbox.kSpam).size() == 1);
        assertEquals("First", subjectAt(mailList(owner, 5), 0));

        // The inbox page is shown again before deleting, and the delete only goes through after
        // the dialog is confirmed.
        RecyclerView inbox = mailList(owner, 0);
        mailMenu(inbox, 0, R.id.delete);
        confirm();
        waitFor("deleted", () -> mails(ClientTypes.Mailbox.kInbox).isEmpty());
    }

    /**
     * Finds the inbox mail by subject and reports its read flag; a missing mail throws, so it is
     * never taken as merely unread.
     */
    private static boolean readFlag(String subject) {
        for (Mail mail : mails(ClientTypes.Mailbox.kInbox)) {
            if (mail.subject.equals(subject)) {
                return mail.read;
            }
        }
        throw new AssertionError("no mail " + subject);
    }

    @Test
    public void aMailIsReadTaggedAndDeletedFromItsScreen() throws Exception {
        String ida = newUsername("ida");
        AccountsTest.newAccount(ida);
        MainActivity main = AccountsTest.newAccount(newUsername("jan"));
        Mail mail = mailTo(address(ida), "Report");
        sendFromApp(main, mail);

        MainActivity owner = logInAs(ida);
        // Clicking the row's container opens the mail in ReadMailActivity, and opening it marks it
        // read on the backend.
        row(mailList(owner, 0), 0).findViewById(R.id.container).performClick();
        ReadMailActivity read = next(owner, ReadMailActivity.class);
        assertEquals("Report", ((TextView) read.findViewById(R.id.subject)).getText().toString());
        assertTrue(((TextView) read.findViewById(R.id.to)).getText().toString().contains(address(ida)));
        waitFor("read", () -> readFlag("Report"));
        // An unchanging copy for the lambda, since read is reassigned further down.
        ReadMailActivity reading = read;
        // The body is shown in a WebView that becomes the container's only child once loaded.
        waitFor("the body", () -> {
            android.view.ViewGroup bodyContainer = reading.findViewById(R.id.web_view_container);
            return bodyContainer.getChildCount() == 1 && shadowOf((android.webkit.WebView) bodyContainer.getChildAt(0))
                    .getLastLoadDataWithBaseURL().data.contains("Body of Report");
        });

        // Each tag is checked by waiting for that mailbox to hold the one mail.
        shadowOf(read).clickMenuItem(R.id.tag_as_starred);
        waitFor("starred", () -> mails(ClientTypes.Mailbox.kStarred).size() == 1);
        shadowOf(read).clickMenuItem(R.id.tag_as_business);
        waitFor("business", () -> mails(ClientTypes.Mailbox.kBusiness).size() == 1);
        shadowOf(read).clickMenuItem(R.id.mark_as_spam_menu);
        waitFor("spam", () -> mails(ClientTypes.Mailbox.kSpam).size() == 1);

        read.findViewById(R.id.reply).performClick();
        assertEquals("RE: Report", ((EditText) next(read, ComposeEmailActivity.class).findViewById(R.id.subject)).getText().toString());

        // The mail is now in spam, so it is reopened from page 5 and deleted there; its mailbox
        // must end up empty.
        row(mailList(owner, 5), 0).findViewById(R.id.container).performClick();
        read = next(owner, ReadMailActivity.class);
        shadowOf(read).clickMenuItem(R.id.delete_email);
        confirm();
        ReadMailActivity shown = read;
        waitFor("deleted", shown::isFinishing);
        assertTrue(mails(ClientTypes.Mailbox.kSpam).isEmpty());
    }

    @Test
    public void attachmentsAreUploadedSentDownloadedAndOpened() throws Exception {
        String kai = newUsername("kai");
        AccountsTest.newAccount(kai);
        MainActivity main = AccountsTest.newAccount(newUsername("lea"));
        File notes = new File(main.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "The attached notes".getBytes(StandardCharsets.UTF_8));

        ComposeEmailActivity compose = compose(main, new Mail());
        addRecipient(compose, R.id.to, address(kai));
        write(compose, "Notes", "See the file");
        File draft = new File(main.getCacheDir(), "draft.txt");
        Files.write(draft.toPath(), "Not this one".getBytes(StandardCharsets.UTF_8));
        // Two files are picked, and the first is cancelled at child 0, so only notes.txt stays
        // attached.
        pickFile(compose, R.id.attach, draft);
        pickFile(compose, R.id.attach, notes);
        android.view.ViewGroup attached = compose.findViewById(R.id.attachments_container);
        assertEquals(2, attached.getChildCount());
        attached.getChildAt(0).findViewById(R.id.cancel_upload_attachment_button).performClick();
        assertEquals(1, attached.getChildCount());
        String refused;
        // Sending is refused while the upload still runs, so it is retried every 200 ms until the
        // refusal is of another kind or the mail goes out.
        while (main.getString(R.string.attachment_uploading_is_in_progress).equals(refused = send(compose))) {
            Launcher.settle(Duration.ofMillis(200));
        }
        assertEquals(null, refused);

        MainActivity owner = logInAs(kai);
        row(mailList(owner, 0), 0).findViewById(R.id.container).performClick();
        ReadMailActivity read = next(owner, ReadMailActivity.class);
        waitFor("the mail body", () -> ((android.view.ViewGroup) read.findViewById(R.id.attachments_container)).getChildCount() == 1);
        View attachment = ((android.view.ViewGroup) read.findViewById(R.id.attachments_container)).getChildAt(0);
        assertEquals("notes.txt", ((TextView) attachment.findViewById(R.id.title_download_attachment)).getText().toString());
        attachment.performClick();
        // A one-slot array lets the lambda keep the intent it took, since each call to
        // getNextStartedActivity takes it off the queue.
        Intent[] open = new Intent[1];
        waitFor("the download", () -> (open[0] = shadowOf(read).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, open[0].getAction());
        // The file opened by the view intent must hold exactly the bytes that were attached.
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(new File(open[0].getData().getPath()).toPath()));

        attachment.performLongClick();
        PopupMenu save = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(save).getOnMenuItemClickListener().onMenuItemClick(save.getMenu().findItem(R.id.download));
        // Saving through the long-click menu writes the attachment into the public Downloads
        // directory under its own name.
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "notes.txt");
        waitFor("the saved file", () -> saved.length() == notes.length());
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aDraftIsSavedEditedAndSent() throws Exception {
        String mia = newUsername("mia");
        AccountsTest.newAccount(mia);
        MainActivity main = AccountsTest.newAccount(newUsername("nils"));

        ComposeEmailActivity compose = compose(main, new Mail());
        addRecipient(compose, R.id.to, address(mia));
        write(compose, "Plans", "Draft text");
        // Going back from a filled composer asks about the draft; confirming saves it and closes
        // the composer.
        compose.onBackPressed();
        confirm();
        ComposeEmailActivity saving = compose;
        waitFor("the draft", saving::isFinishing);

        // Page 2 is the drafts list; opening the draft reopens the composer with its text, and
        // sending it empties the drafts.
        RecyclerView drafts = mailList(main, 2);
        assertEquals("Plans", subjectAt(drafts, 0));
        row(drafts, 0).findViewById(R.id.container).performClick();
        compose = next(main, ComposeEmailActivity.class);
        assertTrue(((RTEditText) compose.findViewById(R.id.rtEditText)).getText().toString().contains("Draft text"));
        assertEquals(null, send(compose));
        assertTrue(mails(ClientTypes.Mailbox.kDrafts).isEmpty());

        // A long body shows in parts; what the user wrote stays when more of it is shown.
        Mail longMail = mailTo(address(mia), "Long");
        // A body of 30,000 characters is shown in parts, with the rest behind show more.
        longMail.body = "x".repeat(30000);
        ComposeEmailActivity editing = compose(main, longMail);
        RTEditText editor = editing.findViewById(R.id.rtEditText);
        editor.getText().insert(0, "Edited ");
        editing.findViewById(R.id.show_more).performClick();
        // Text typed before show more must still open the editor's content once more of the body
        // is shown.
        assertTrue(editor.getText().toString().startsWith("Edited "));
        editing.finish();

        logInAs(mia);
        // Only Plans was sent; the long mail's composer was finished without sending, so Plans is
        // newest in mia's inbox.
        assertEquals("Plans", mails(ClientTypes.Mailbox.kInbox).get(0).subject);
    }

    @Test
    public void replyAllLeavesOutTheUserAndKeepsTheOthers() throws Exception {
        MainActivity main = AccountsTest.newAccount(newUsername("olga"));
        // The user's own address is taken from the preferences so that the reply can be checked to
        // leave it out.
        String me = ApplicationPreferences.getInstance(main).getLastUserEmail();
        Mail mail = new Mail();
        mail.from = "Pia <pia@ghostmail.com>";
        mail.to = new Vector<>(java.util.Arrays.asList("Olga <" + me + ">", "rob@ghostmail.com"));
        mail.cc = new Vector<>(java.util.Arrays.asList(me, "sam@ghostmail.com"));
        mail.subject = "RE: Trip";
        mail.body = "Original";
        EmailManager emailManager = ApplicationController.getInstance().getEmailManager();

        emailManager.composeReplyEmail(main, mail, true);
        Mail reply = emailManager.getCurrentMail();
        // Reply-all writes only to the sender and keeps the other to and cc addresses in cc,
        // dropping the user's address whether bare or in the Name <address> form.
        assertEquals(java.util.Collections.singletonList(mail.from), reply.to);
        assertEquals(java.util.Arrays.asList("rob@ghostmail.com", "sam@ghostmail.com"), reply.cc);
        // A subject that already starts with RE: is not prefixed again.
        assertEquals("RE: Trip", reply.subject);
        assertTrue(reply.body.endsWith("Original"));

        emailManager.composeReplyEmail(main, mail, false);
        // A plain reply keeps no cc.
        assertTrue(emailManager.getCurrentMail().cc.isEmpty());

        emailManager.composeForwardEmail(main, mail);
        // Forwarding prefixes FW: even to a reply subject and starts with no recipients.
        assertEquals("FW: RE: Trip", emailManager.getCurrentMail().subject);
        assertTrue(emailManager.getCurrentMail().to.isEmpty());
    }

    /**
     * Attaches through the menu: the user allows storage, picks the file in the system's picker,
     * which hands it back as a content Uri of a files provider.
     */
    static void pickFile(Activity activity, int menuItem, File file) {
        // The picker is opened by clicking the given menu item of the activity.
        pickFile(activity, () -> shadowOf(activity).clickMenuItem(menuItem), file);
    }

    static void pickFile(Activity activity, Runnable openPicker, File file) {
        // Storage permissions are granted up front so the attach path goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registering the provider under its authority lets the app resolve the Uri handed back
        // below.
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        openPicker.run();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        Intent result = new Intent().setData(Uri.parse("content://" + PickedFiles.AUTHORITY + file.getAbsolutePath()));
        // Answers the picker the app started as if the user chose the file, then settles so the
        // app can process it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        Launcher.settle(Duration.ofMillis(200));
    }

    /** What a document provider of the device answers for a picked file. */
    public static class PickedFiles extends ContentProvider {
        /**
         * Must match the authority in the Uri built by pickFile.
         */
        static final String AUTHORITY = "com.vellemex.ghostapp.test.files";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The file is recovered from the Uri path, the absolute path that pickFile put there.
            File file = new File(uri.getPath());
            // With no projection asked for, the display name, data path and size are returned.
            String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, OpenableColumns.SIZE};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Display name gives the file name, size its length, and any other column, such as
                // DATA, the absolute path.
                row[i] = columns[i].equals(OpenableColumns.DISPLAY_NAME) ? file.getName()
                        : columns[i].equals(OpenableColumns.SIZE) ? file.length() : file.getAbsolutePath();
            }
            // A single row describes the one picked file.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type is derived from the file through the file chooser library's utility.
            return com.ipaulpro.afilechooser.utils.FileUtils.getMimeType(new File(uri.getPath()));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
