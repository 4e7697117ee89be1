/*
 * End-to-end tests of sign-up, login, two-factor login, logout, session end and the push token.
 * They drive LoginActivity and MainActivity under Robolectric, start from Launcher and check
 * accounts through Backend. The static helpers fill a form, press its button and then poll with
 * waitFor until either the next activity is started or a field shows an error. The tests then
 * check the started intents, field errors, toasts, dialogs and ApplicationPreferences. Each test
 * makes its own accounts with fresh names from newUsername.
 */
package com.vellemex.ghostapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.vellemex.ghostapp.activities.LoginActivity;
import com.vellemex.ghostapp.activities.MainActivity;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.controllers.SettingsManager;
import com.vellemex.ghostapp.controllers.UrlStorage;
import com.vellemex.ghostapp.fragments.ContactsFragment;
import com.vellemex.ghostapp.fragments.email.EmailListFragment;
import com.vellemex.ghostapp.fragments.settings.SettingsAboutFragment;
import com.vellemex.ghostapp.fragments.settings.SettingsAccountFragment;
import com.vellemex.ghostapp.fragments.settings.SettingsAlternativeEmailFragment;
import com.vellemex.ghostapp.fragments.settings.SettingsBlocklistFragment;
import com.vellemex.ghostapp.fragments.settings.SettingsDestructFragment;
import com.vellemex.ghostapp.fragments.settings.SettingsEmailFragment;
import com.vellemex.ghostapp.fragments.settings.SettingsProfileEditFragment;
import com.vellemex.ghostapp.gcm.CustomInstanceIDListenerService;
import com.vellemex.ghostapp.gcm.RegistrationIntentService;
import com.vellemex.ghostapp.host.Backend;
import com.vellemex.ghostapp.host.Launcher;
import com.vellemex.ghostapp.sdk.Client;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends AppTest {
    /**
     * Used for every new account. Sign-up accepts it, while "secret" fails the format check in
     * signUpShowsEachErrorOnItsField.
     */
    static final String PASSWORD = "Secret123";

    /**
     * Fills the sign-up page and sends it, with the password not saved; gives the next screen, or
     * null when a field shows an error.
     */
    static Intent signUp(Activity login, String username, String password, String repeated) throws InterruptedException {
        ((CompoundButton) login.findViewById(R.id.checkbox_save_password)).setChecked(false);
        // The sign-up page is opened before its fields are filled. The save-password box is
        // cleared first, so sign-up never stores a password.
        login.findViewById(R.id.btn_switch_to_sign_up).performClick();
        ((EditText) login.findViewById(R.id.et_registration_username)).setText(username);
        ((EditText) login.findViewById(R.id.et_registration_password)).setText(password);
        ((EditText) login.findViewById(R.id.et_registration_password2)).setText(repeated);
        login.findViewById(R.id.btn_registration_sign_up).performClick();
        // Only the three registration fields are checked for an error.
        return waitForNextScreen(login, R.id.et_registration_username, R.id.et_registration_password, R.id.et_registration_password2);
    }

    /** Fills the login page and sends it; gives the next screen, or null when a field shows an error. */
    static Intent logIn(Activity login, String username, String password, boolean savePassword) throws InterruptedException {
        ViewAnimator pages = login.findViewById(R.id.view_switcher);
        // Child 0 is taken to be the sign-up page, so the switch button is pressed only when that
        // page shows.
        if (pages.getDisplayedChild() == 0) {
            login.findViewById(R.id.btn_switch_to_log_in).performClick();
        }
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((CompoundButton) login.findViewById(R.id.checkbox_save_password)).setChecked(savePassword);
        login.findViewById(R.id.btn_log_in).performClick();
        // Only the username and password fields are checked for an error.
        return waitForNextScreen(login, R.id.username, R.id.password);
    }

    private static Intent waitForNextScreen(Activity login, int... fields) throws InterruptedException {
        // A one-element array lets the lambda hand the intent out, since a lambda can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        waitFor("the next screen or an error", () -> {
            // getNextStartedActivity takes the intent off Robolectric's queue, so it is kept here
            // to be returned.
            next[0] = shadowOf(login).getNextStartedActivity();
            boolean error = false;
            for (int field : fields) {
                // Any one field with an error ends the wait.
                error |= ((EditText) login.findViewById(field)).getError() != null;
            }
            return next[0] != null || error;
        });
        return next[0];
    }

    static String error(Activity activity, int field) {
        CharSequence error = ((EditText) activity.findViewById(field)).getError();
        // Null when the field shows no error.
        return error == null ? null : error.toString();
    }

    /** A new account, signed up from the start; gives the main screen it opens. */
    static MainActivity newAccount(String username) throws Exception {
        // Launcher.start gives the login screen. The intent started by the sign-up then builds the
        // main screen, and setup runs it through create, start and resume.
        Intent main = signUp(Launcher.start(), username, PASSWORD, PASSWORD);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Picks the page in the main screen's menu, as the user does. */
    static Fragment show(FragmentActivity main, int position) {
        android.widget.Spinner menu = main.findViewById(R.id.home_menu);
        // setSelection fires onItemSelected. The settle lets the fragment transaction run before
        // the page is read.
        menu.setSelection(position);
        Launcher.settle(java.time.Duration.ofMillis(300));
        return page(main);
    }

    static Fragment page(FragmentActivity main) {
        // The page sits two levels down: the home fragment in fragment_main, then its child
        // fragment manager's settingsContainer.
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        return home.getChildFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    @Test
    public void signUpOpensTheMainScreenThatReachesEveryPage() throws Exception {
        MainActivity main = newAccount(newUsername("anna"));
        // Lets the first page be built before it is checked.
        Launcher.settle(java.time.Duration.ofSeconds(1));

        assertTrue(page(main) instanceof EmailListFragment);
        // Lists the expected menu order: six mail lists, then contacts and the settings pages, as
        // HomeFragment builds them.
        Class<?>[] pages = {EmailListFragment.class, EmailListFragment.class, EmailListFragment.class, EmailListFragment.class,
                EmailListFragment.class, EmailListFragment.class, ContactsFragment.class, SettingsAccountFragment.class,
                SettingsProfileEditFragment.class, SettingsEmailFragment.class, SettingsAlternativeEmailFragment.class,
                SettingsBlocklistFragment.class, SettingsDestructFragment.class, SettingsAboutFragment.class};
        // Going from last to first makes every step a change of position. Going upward would start
        // at the page already shown, which HomeFragment skips.
        for (int i = pages.length - 1; i >= 0; i--) {
            assertEquals(pages[i], show(main, i).getClass());
        }

        // A configuration change recreates the screen with the mail list it holds.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Position 3 is one of the mail lists. After recreate, the page must still be a mail list.
        show(screen.get(), 3);
        screen.recreate();
        Launcher.settle(java.time.Duration.ofMillis(300));
        assertTrue(page(screen.get()) instanceof EmailListFragment);
    }

    @Test
    public void signUpShowsEachErrorOnItsField() throws Exception {
        String taken = newUsername("bert");
        newAccount(taken);
        // Sign-up is tried again on a fresh login screen from restart, after the taken name is
        // registered.
        Activity login = restart();

        // Each failed try returns null, and the message must be on the field the error concerns.
        assertNull(signUp(login, newUsername("carl"), PASSWORD, "Secret124"));
        assertEquals(login.getString(R.string.error_passwords_not_equal), error(login, R.id.et_registration_password2));

        assertNull(signUp(login, "a!", PASSWORD, PASSWORD));
        assertEquals(login.getString(R.string.username_instruction), error(login, R.id.et_registration_username));

        assertNull(signUp(login, taken, PASSWORD, PASSWORD));
        assertEquals(login.getString(R.string.error_username_already_in_use), error(login, R.id.et_registration_username));

        assertNull(signUp(login, newUsername("dora"), "secret", "secret"));
        assertEquals(login.getString(R.string.error_invalid_password_format), error(login, R.id.et_registration_password));
        // A bad password format also opens a dialog. It is dismissed so it does not stay over the
        // next tries.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // A capital I is the same letter on a device set to Turkish.
        java.util.Locale language = java.util.Locale.getDefault();
        // The finally block puts back the default locale, so later tests do not run in Turkish.
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
        try {
            assertNotNull(signUp(login, "I" + newUsername("van"), PASSWORD, PASSWORD));
        } finally {
            java.util.Locale.setDefault(language);
        }
    }

    @Test
    public void savedPasswordLogsInAutomaticallyAtTheNextStart() throws Exception {
        String user = newUsername("emil");
        newAccount(user);
        Activity login = restart();
        // With the password saved, the login leads straight to the main screen.
        assertEquals(MainActivity.class.getName(), logIn(login, user, PASSWORD, true).getComponent().getClassName());

        Activity next = restart();

        Intent[] main = new Intent[1];
        // The next start logs in without any input.
        waitFor("auto-login", () -> (main[0] = shadowOf(next).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());

        // The password is changed on another device: the saved one fails, the new one is typed
        // and sent with the keyboard's Done key.
        Client otherDevice = new Client(UrlStorage.getConnectionServerUrl());
        // Runs on a background thread, since the SDK wrappers refuse network calls on the UI
        // thread.
        inBackground(() -> {
            otherDevice.login(user, PASSWORD);
            otherDevice.getClientSession().changePassword(PASSWORD, "Secret456");
            return null;
        });
        Activity failed = restart();
        // The saved password now fails, and the error shows on the username field.
        waitFor("the failed auto-login", () -> error(failed, R.id.username) != null);
        EditText password = failed.findViewById(R.id.password);
        password.setText("Secret456");
        // The Done key must send the form as the login button does.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the login", () -> (main[0] = shadowOf(failed).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
    }

    @Test
    public void passwordNotSavedIsAskedAgainAtTheNextStart() throws Exception {
        String user = newUsername("fred");
        newAccount(user);
        Activity login = restart();
        // Logs in without saving the password.
        assertNotNull(logIn(login, user, PASSWORD, false));

        Activity next = restart();

        // No password hash is stored, and the login page shows with the username already filled.
        // Three settled seconds without a started activity show that no automatic login ran.
        assertNull(ApplicationPreferences.getInstance(next).getPasswordHash());
        assertEquals(1, ((ViewAnimator) next.findViewById(R.id.view_switcher)).getDisplayedChild());
        assertEquals(user, ((EditText) next.findViewById(R.id.username)).getText().toString());
        Launcher.settle(java.time.Duration.ofSeconds(3));
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void loginShowsEachErrorOnItsField() throws Exception {
        String user = newUsername("gina");
        newAccount(user);
        Activity login = restart();

        // Empty username, empty password and a wrong password each fail. The wrong password's
        // message goes on the username field, and no session is left open.
        assertNull(logIn(login, "", PASSWORD, true));
        assertEquals(login.getString(R.string.error_the_username_cannot_be_empty), error(login, R.id.username));

        assertNull(logIn(login, user, "", true));
        assertEquals(login.getString(R.string.error_the_password_cannot_be_empty), error(login, R.id.password));

        assertNull(logIn(login, user, "Wrong1234", true));
        assertEquals(login.getString(R.string.error_username_or_password_wrong), error(login, R.id.username));
        assertFalse(ApplicationController.getInstance().isUserLoggedIn());
    }

    @Test
    public void twoFactorLoginAsksForTheCode() throws Exception {
        String user = newUsername("hugo");
        MainActivity main = newAccount(user);
        // Two-factor login is turned on in the local preferences, then saved to the server in the
        // background.
        ApplicationPreferences.getInstance(main).setTfaEnabled(true);
        SettingsManager settings = ApplicationController.getInstance().getSettingsManager();
        inBackground(() -> {
            settings.saveSettings(settings.createSettingsFromTheApplicationPreferences());
            return null;
        });
        Activity login = restart();
        login.findViewById(R.id.btn_switch_to_log_in).performClick();

        assertNull(logIn(login, user, PASSWORD, false));
        // The first try without a code fails with this error and opens the code dialog.
        assertEquals(login.getString(R.string.error_verification_code_required), error(login, R.id.username));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tfaEditText)).setText("000000".equals(code(user)) ? "111111" : "000000");
        dialog.findViewById(R.id.authnticateButton).performClick();
        // Waits until the wrong code's error shows on the username field.
        waitFor("wrong code", () -> login.getString(R.string.error_verification).equals(error(login, R.id.username)));

        // A second login opens a new dialog, which gets the real code.
        assertNull(logIn(login, user, PASSWORD, false));
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tfaEditText)).setText(code(user));
        dialog.findViewById(R.id.authnticateButton).performClick();
        Intent[] next = new Intent[1];
        waitFor("login with the code", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    private static String code(String user) {
        // Computes the code from the account's TOTP secret at the current time.
        return Backend.totp(Backend.account(user).totpSecret, System.currentTimeMillis());
    }

    @Test
    public void logoutGoesBackToTheLoginScreen() throws Exception {
        String user = newUsername("ida");
        MainActivity main = newAccount(user);

        // Logging out must open the login screen, end the session and remove the stored password
        // hash.
        ApplicationController.getInstance().logout(main);

        Intent[] next = new Intent[1];
        waitFor("logout", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertFalse(ApplicationController.getInstance().isUserLoggedIn());
        assertNull(ApplicationPreferences.getInstance(main).getPasswordHash());

        // The main screen opened again with no session, as from the recent apps, asks for a
        // login each time, also after the user has logged in and out again.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen built again with no session must send the user straight to login.
        assertEquals(LoginActivity.class.getName(), shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());
        // Logs in again, builds the main screen from the login's intent and logs out a second
        // time, then checks the reopened main screen once more.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, logIn(Launcher.start(), user, PASSWORD, false)).setup().get();
        ApplicationController.getInstance().logout(again);
        waitFor("the second logout", () -> shadowOf(again).getNextStartedActivity() != null);
        reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoginFromAnotherDeviceEndsTheSession() throws Exception {
        String user = newUsername("jan");
        newAccount(user);
        // Another client logs in as the same user on a background thread.
        Client otherDevice = new Client(UrlStorage.getConnectionServerUrl());
        inBackground(() -> {
            otherDevice.login(user, PASSWORD);
            return null;
        });

        // Starts a call from this app to the server without waiting for a scheduled one.
        ApplicationController.getInstance().getEmailManager().updateMailStatusAsync();

        Intent[] next = new Intent[1];
        // The login screen is started from the application context, since no activity of this test
        // is open.
        waitFor("session end", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        // Building LoginActivity with that intent must show the session-expired toast.
        Robolectric.buildActivity(LoginActivity.class, next[0]).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_your_session_has_expired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePushTokenIsRegisteredRenewedAndHandedToTheBackend() throws Exception {
        Launcher.start();
        ApplicationPreferences preferences = ApplicationPreferences.getInstance(RuntimeEnvironment.getApplication());
        // The service is run by hand, and the wait lasts until it stores a token.
        Robolectric.buildService(RegistrationIntentService.class).create().startCommand(0, 1);
        waitFor("token", () -> !preferences.getToken().isEmpty());
        String first = preferences.getToken();

        Robolectric.buildService(CustomInstanceIDListenerService.class).create().startCommand(0, 2);
        // Robolectric only records services that are started. The refresh must ask for
        // RegistrationIntentService, which the test then runs with that intent.
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), refresh.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, refresh).create().startCommand(0, 3);
        // The refresh must store a token different from the first.
        waitFor("new token", () -> !preferences.getToken().equals(first));

        String user = newUsername("kai");
        Activity login = restart();
        // The sign-up must hand the current token to the backend, which stores it as the account's
        // deviceToken.
        signUp(login, user, PASSWORD, PASSWORD);
        assertEquals(preferences.getToken(), Backend.account(user).deviceToken);
        assertNotEquals(first, preferences.getToken());
    }
}
