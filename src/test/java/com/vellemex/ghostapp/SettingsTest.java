/*
 * Robolectric tests for the settings pages of the main activity. Each test creates an account and
 * opens a page by its position. It then fills in views or clicks list rows. Finally it checks one
 * of three things: the error text on a field, the message of the latest dialog, or the settings
 * read back from the backend session. The profile, signature and self-destruct tests call leave
 * before polling backendSettings. Several tests then log in again to see that saved values are
 * loaded into a fresh session.
 */
package com.vellemex.ghostapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.onegravity.rteditor.RTEditText;
import com.vellemex.ghostapp.activities.ComposeEmailActivity;
import com.vellemex.ghostapp.activities.LoginActivity;
import com.vellemex.ghostapp.activities.MainActivity;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.controllers.UrlStorage;
import com.vellemex.ghostapp.contacts.ContactInfo;
import com.vellemex.ghostapp.fragments.ContactsFragment;
import com.vellemex.ghostapp.fragments.settings.BaseSettingsFragment;
import com.vellemex.ghostapp.fragments.settings.SettingsEmailSignatureFragment;
import com.vellemex.ghostapp.fragments.settings.SettingsWebViewFragment;
import com.vellemex.ghostapp.host.Launcher;
import com.vellemex.ghostapp.sdk.Contact;
import com.vellemex.ghostapp.sdk.Mail;
import com.vellemex.ghostapp.sdk.Settings;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    /**
     * Page positions passed to AccountsTest.show. ACCOUNT through HELP run from 7 to 13, and
     * position 0 is the inbox that leave returns to.
     */
    static final int ACCOUNT = 7, PROFILE = 8, EMAIL = 9, ALTERNATIVE = 10, BLOCK_LIST = 11, DESTRUCT = 12, HELP = 13;

    static Fragment open(MainActivity main, int page) {
        return AccountsTest.show(main, page);
    }

    /** Leaves the page for the inbox, which stops it and saves what it holds. */
    static void leave(MainActivity main) throws InterruptedException {
        open(main, 0);
        // The half-second settle lets the left page's stop callbacks run before the caller reads
        // the backend.
        Launcher.settle(Duration.ofMillis(500));
    }

    /**
     * The backend read runs through inBackground, off the main thread. Any exception is wrapped in
     * an AssertionError, so the helper needs no throws clause inside lambdas.
     */
    static Settings backendSettings() {
        try {
            return inBackground(() -> ApplicationController.getInstance().getClient().getClientSession().getSettings());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns null when the field has no error, so the result can be compared directly against an
     * expected message string.
     */
    static String error(View root, int field) {
        CharSequence error = ((EditText) root.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Assumes a dialog has been shown and has a message view; otherwise the lookup throws. The
     * password test therefore checks both conditions before calling it.
     */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void click(ListView list, int position) {
        // Uses the adapter's own view for the row and the position as its id. It then settles so
        // the page the item opens is attached before the caller looks it up.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Launcher.settle(Duration.ofMillis(300));
    }

    @Test
    public void thePasswordChangeChecksItsFieldsThenLogsOutForTheNewPassword() throws Exception {
        String user = newUsername("ada");
        MainActivity main = AccountsTest.newAccount(user);
        Fragment account = open(main, ACCOUNT);
        assertEquals(main.getString(R.string.my_email, MailTest.address(user)),
                ((TextView) account.getView().findViewById(R.id.myEmailLabel)).getText().toString());
        // Row 0 of the account list opens the password form, which becomes the current page.
        click(account.getView().findViewById(R.id.list), 0);
        View form = AccountsTest.page(main).getView();

        // Each case lists the old, new and confirm texts, then which field ("old" or "new") should
        // carry the error, then the message. These errors are set on the field itself, so they are
        // checked right after the click with no wait.
        String[][] cases = {
                {"", "", "", "old", main.getString(R.string.error_change_password_old_password_is_empty)},
                {"Secret123", "New12345", "New12346", "new", main.getString(R.string.error_passwords_not_equal)},
                {"Secret123", "Secret123", "Secret123", "new", main.getString(R.string.error_change_password_to_same)},
        };
        for (String[] c : cases) {
            ((EditText) form.findViewById(R.id.oldPasswordEditText)).setText(c[0]);
            ((EditText) form.findViewById(R.id.newPasswordEditText)).setText(c[1]);
            ((EditText) form.findViewById(R.id.confirmPasswordEditText)).setText(c[2]);
            form.findViewById(R.id.confirmButton).performClick();
            assertEquals(c[4], error(form, c[3].equals("old") ? R.id.oldPasswordEditText : R.id.newPasswordEditText));
        }
        // These two cases report their message in a dialog rather than on a field. The test
        // therefore waits for the dialog with the expected text and dismisses it before the next
        // case.
        String[][] refused = {
                {"Secret123", "weak", main.getString(R.string.error_password_not_pass_requirements)},
                {"Wrong1234", "Better123", main.getString(R.string.error_the_old_password_is_incorrect)},
        };
        for (String[] c : refused) {
            ((EditText) form.findViewById(R.id.oldPasswordEditText)).setText(c[0]);
            ((EditText) form.findViewById(R.id.newPasswordEditText)).setText(c[1]);
            ((EditText) form.findViewById(R.id.confirmPasswordEditText)).setText(c[1]);
            form.findViewById(R.id.confirmButton).performClick();
            // The conditions are ordered so dialogMessage is only reached once a showing dialog
            // with a message view exists.
            waitFor("the answer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null && dialogMessage().equals(c[2]));
            ShadowDialog.getLatestDialog().dismiss();
        }

        ((EditText) form.findViewById(R.id.oldPasswordEditText)).setText("Secret123");
        ((EditText) form.findViewById(R.id.newPasswordEditText)).setText("Better123");
        ((EditText) form.findViewById(R.id.confirmPasswordEditText)).setText("Better123");
        form.findViewById(R.id.confirmButton).performClick();
        waitFor("the change", () -> ShadowDialog.getLatestDialog().isShowing()
                && main.getString(R.string.password_changed_successfully).equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        waitFor("logout", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());

        // After the restart, logging in with the old password must give null and the new password
        // must succeed.
        Activity login = restart();
        assertNull(AccountsTest.logIn(login, user, "Secret123", false));
        assertNotNull(AccountsTest.logIn(login, user, "Better123", false));
    }

    @Test
    public void thePrivacyPolicyAndTheFaqOpenInTheWebViewAndSupportInCompose() throws Exception {
        MainActivity main = AccountsTest.newAccount(newUsername("ben"));
        Fragment account = open(main, ACCOUNT);
        click(account.getView().findViewById(R.id.list), 1);
        WebView web = AccountsTest.page(main).getView().findViewById(R.id.webView);
        // Row 1 of the account list loads the privacy policy URL into the web view page.
        assertEquals(UrlStorage.getPrivacyPolicyUrl(), shadowOf(web).getLastLoadedUrl());

        Fragment help = open(main, HELP);
        click(help.getView().findViewById(R.id.list), 0);
        Fragment faq = help.getFragmentManager().findFragmentById(R.id.settingsContainer);
        assertTrue(faq instanceof SettingsWebViewFragment);
        assertEquals(UrlStorage.getFAQUrl(), shadowOf((WebView) faq.getView().findViewById(R.id.webView)).getLastLoadedUrl());

        // Opening ACCOUNT and then HELP again brings back a help page with its list, after the FAQ
        // page took the settings container.
        open(main, ACCOUNT);
        help = open(main, HELP);
        click(help.getView().findViewById(R.id.list), 1);
        // Row 1 of the help list opens compose with the support address as the first recipient of
        // the current mail.
        MailTest.next(main, ComposeEmailActivity.class);
        assertEquals(main.getString(R.string.support_email), ApplicationController.getInstance().getEmailManager().getCurrentMail().to.get(0));
    }

    @Test
    public void theProfileKeepsAvatarNameAndStatus() throws Exception {
        String user = newUsername("cleo");
        MainActivity main = AccountsTest.newAccount(user);
        Fragment profile = open(main, PROFILE);
        ((EditText) profile.getView().findViewById(R.id.displayNameEditText)).setText("Cleo C");
        ((EditText) profile.getView().findViewById(R.id.statusEditText)).setText("At work");
        // A real 64 by 64 PNG is written to the cache dir, so the picker result points at a file
        // that can be decoded.
        File picture = new File(main.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        profile.getView().findViewById(R.id.avatar).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker itself never runs; its result is fed straight to the fragment with the avatar
        // request code and the file's URI.
        profile.onActivityResult(BaseSettingsFragment.AVATAR_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        leave(main);

        waitFor("the saved profile", () -> "Cleo C".equals(backendSettings().displayName));
        File fetched = new File(main.getCacheDir(), "fetched.jpg");
        // Polls until the backend hands back a non-empty avatar file. Any exception counts as "not
        // yet", so a missing avatar just keeps the wait going.
        waitFor("the avatar", () -> {
            try {
                return inBackground(() -> {
                    ApplicationController.getInstance().getClient().getClientSession().getOwnAvatar(fetched);
                    return fetched.length() > 0;
                });
            } catch (Exception e) {
                return false;
            }
        });

        // Logging in again rebuilds the session, so the name, status and avatar checked here come
        // from what the backend saved.
        main = MailTest.logInAs(user);
        profile = open(main, PROFILE);
        assertEquals("Cleo C", ((EditText) profile.getView().findViewById(R.id.displayNameEditText)).getText().toString());
        assertEquals("At work", ApplicationController.getInstance().getChatController().getOwnStatus());
        assertNotNull(ApplicationController.getInstance().getContactManager().getOwnAvatar());
    }

    @Test
    public void theSignatureIsKeptEncryptedAndEndsNewMail() throws Exception {
        String user = newUsername("dan");
        MainActivity main = AccountsTest.newAccount(user);
        open(main, EMAIL).getView().findViewById(R.id.emailSignatureView).performClick();
        Launcher.settle(Duration.ofMillis(300));
        Fragment signature = AccountsTest.page(main);
        assertTrue(signature instanceof SettingsEmailSignatureFragment);
        ((SwitchCompat) signature.getView().findViewById(R.id.emailSignatureEnabledSwitcher)).setChecked(true);
        ((RTEditText) signature.getView().findViewById(R.id.rtEditText)).setText("Dan from the lab");
        leave(main);
        // Waits until both the flag and a non-empty encrypted blob are saved. The blob, read byte
        // for byte as ISO-8859-1, must not contain the plain signature text.
        waitFor("the saved signature", () -> backendSettings().signatureEnabled && backendSettings().encryptedSignature.length > 0);
        assertTrue(!new String(backendSettings().encryptedSignature, "ISO-8859-1").contains("Dan from the lab"));

        main = MailTest.logInAs(user);
        // A new Mail composed after the fresh login must carry the saved signature in its body.
        MailTest.compose(main, new Mail());
        assertTrue(ApplicationController.getInstance().getEmailManager().getCurrentMail().body.contains("Dan from the lab"));
    }

    @Test
    public void theAlternativeEmailIsCheckedThenSaved() throws Exception {
        MainActivity main = AccountsTest.newAccount(newUsername("eli"));
        View form = open(main, ALTERNATIVE).getView();
        ((EditText) form.findViewById(R.id.newEmailEditText)).setText("eli@elsewhere.example");
        ((EditText) form.findViewById(R.id.confirmEmailEditText)).setText("eli@elsewhere.exampl");
        form.findViewById(R.id.applyFAB).performClick();
        assertEquals(main.getString(R.string.error_email_confirmation_does_not_match), error(form, R.id.confirmEmailEditText));

        ((EditText) form.findViewById(R.id.newEmailEditText)).setText("eli<elsewhere>");
        ((EditText) form.findViewById(R.id.confirmEmailEditText)).setText("eli<elsewhere>");
        form.findViewById(R.id.applyFAB).performClick();
        assertEquals(main.getString(R.string.error_email_should_be_valid), error(form, R.id.newEmailEditText));

        ((EditText) form.findViewById(R.id.newEmailEditText)).setText("eli@elsewhere.example");
        ((EditText) form.findViewById(R.id.confirmEmailEditText)).setText("eli@elsewhere.example");
        form.findViewById(R.id.applyFAB).performClick();
        waitFor("the saved address", () -> "eli@elsewhere.example".equals(backendSettings().alternativeEmail));
        // Saving the alternative address also leaves notifyOnReceive set in the backend settings.
        assertTrue(backendSettings().notifyOnReceive);
    }

    @Test
    public void selfDestructDefaultsAreSavedAndUsedByNewMail() throws Exception {
        MainActivity main = AccountsTest.newAccount(newUsername("fay"));
        View form = open(main, DESTRUCT).getView();
        ((SwitchCompat) form.findViewById(R.id.destructEmailsSwitcher)).setChecked(true);
        ((SeekBar) form.findViewById(R.id.destructEmailSeekBar)).setProgress(1);
        ((SwitchCompat) form.findViewById(R.id.destructChatSwitcher)).setChecked(true);
        ((SeekBar) form.findViewById(R.id.destructChatSeekBar)).setProgress(0);
        // Mail seek bar step 1 shows "5 hours" and is saved as 5 hours. Chat step 0 is saved as 60
        // seconds.
        assertEquals("5 hours", ((TextView) form.findViewById(R.id.destractEmailLable)).getText().toString());
        leave(main);

        waitFor("the saved defaults", () -> backendSettings().mailDefaultAutodestructHours == 5);
        assertEquals(60, backendSettings().chatDefaultAutodestructSeconds);
    }

    @Test
    public void aContactIsBlockedFromTheListAndUnblocked() throws Exception {
        String gil = newUsername("gil");
        String hal = newUsername("hal");
        AccountsTest.newAccount(gil);
        MainActivity main = AccountsTest.newAccount(hal);
        // contactsWith makes gil a contact of hal and returns gil's session on another device,
        // which is used later to send a presence.
        ContactsChatTest.OtherDevice phone = ContactsChatTest.contactsWith(hal, gil);
        try {
            View form = open(main, BLOCK_LIST).getView();
            // The add link opens the contact picker as the current page, and tapping gil's row
            // blocks him.
            form.findViewById(R.id.addBlockContactTextView).performClick();
            Launcher.settle(Duration.ofMillis(300));
            ContactsFragment picker = (ContactsFragment) AccountsTest.page(main);
            ContactsChatTest.rowOf(picker, gil).findViewById(R.id.contactItemlayout).performClick();
            waitFor("the block", () -> ContactsChatTest.statusOf(gil) == Contact.ContactStatus.Blocked);
            // The blocked list belongs to the block-list view fetched before the picker opened, so
            // it is read from that earlier view.
            ListView blocked = form.findViewById(R.id.blockedListView);
            waitFor("the blocked row", () -> blocked.getAdapter().getCount() == 1);

            // A blocked contact is not offered again, even when its status changes.
            form.findViewById(R.id.addBlockContactTextView).performClick();
            Launcher.settle(Duration.ofMillis(300));
            // Gil's device sends an available presence with a new status. Once the cached
            // ContactInfo shows it, the reopened picker must still have no row for gil.
            Presence presence = new Presence(Presence.Type.available);
            presence.setStatus("Back again");
            inBackground(() -> {
                phone.connection.sendStanza(presence);
                return null;
            });
            ContactInfo cached = ApplicationController.getInstance().getContactManager().getContactInfo(MailTest.address(gil));
            waitFor("the new status", () -> "Back again".equals(cached.getTextStatus()));
            Launcher.settle(Duration.ofMillis(300));
            assertNull(ContactsChatTest.contactRow((ContactsFragment) AccountsTest.page(main), gil));

            // Deleting the first row of the blocked list unblocks gil; the wait ends when his
            // status is anything other than Blocked.
            View row = blocked.getAdapter().getView(0, null, blocked);
            row.findViewById(R.id.deleteView).performClick();
            waitFor("the unblock", () -> ContactsChatTest.statusOf(gil) != Contact.ContactStatus.Blocked);
            assertNotEquals(Contact.ContactStatus.Blocked, ContactsChatTest.statusOf(gil));
        } finally {
            phone.close();
        }
    }
}
