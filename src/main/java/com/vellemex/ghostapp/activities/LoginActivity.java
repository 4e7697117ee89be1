/*
 * Drives the app's entry screen. A ViewAnimator switches between a welcome page, a login form, a
 * sign-up form and an auto-login page, and the logo animation holds back showing them. Login and
 * sign-up each run in an AsyncTask. Its background step sets up the client, calls the shared
 * static login for account, chat and notification sign-in, and returns an error string that is
 * null on success. onPostExecute then either opens MainActivity or puts the error on a field. A
 * stored password hash in ApplicationPreferences lets onCreate start login without typed text, and
 * lastViewId, kept by showPage, gives Back a page to return to.
 */
package com.vellemex.ghostapp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.common.UICommon;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.controllers.ChatController;
import com.vellemex.ghostapp.gcm.RegistrationIntentService;
import com.vellemex.ghostapp.sdk.ChatClientInfo;
import com.vellemex.ghostapp.sdk.Client;
import com.vellemex.ghostapp.sdk.ClientSession;
import com.vellemex.ghostapp.sdk.ClientTypes;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.onegravity.rteditor.fonts.FontManager;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import static com.vellemex.ghostapp.sdk.Kryptos.logd;
import static com.vellemex.ghostapp.sdk.Kryptos.loge;

public class LoginActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String LOG_TAG = LoginActivity.class.getSimpleName();

    /**
     * Indexes of the ViewAnimator children, passed to setDisplayedChild and compared with
     * indexOfChild, so their order must match the order of the children in activity_login.
     */
    private static final int MAIN_VIEW_ID = 0;
    private static final int LOGIN_VIEW_ID = 1;
    private static final int SIGNUP_VIEW_ID = 2;
    private static final int AUTOLOGIN_VIEW_ID = 3;

    /**
     * Intent extra read in onCreate; when true, the session-expired toast is shown and auto-login
     * is suppressed even if a password hash is saved.
     */
    public static final String EXTRA_ANOTHER_USER_LOGGED_IN = "another_user_logged_in";

    /**
     * Accepts letters or digits, an optional single dot, then lowercase letters or digits, over
     * the whole string. For example "Bob.smith" matches, "x_y" does not, and "a" does not because
     * both repeated parts need at least one character. Sign-up uses it only to decide whether a
     * server error is shown as username instructions.
     */
    public static Pattern USERNAME_VALIDATION_PATTERN = Pattern.compile("[a-zA-Z\\d]+(\\.)?[a-z\\d]+");

    private ViewAnimator viewAnimator;
    private View loginLinkView;
    private View signUpLinkView;
    private View termsConditionsLinkView;
    private EditText usernameTextEdit;
    private EditText passwordTextEdit;
    private CompoundButton saveCredsCheckbox;
    private EditText registrationUsernameField;
    private EditText registrationPasswordField;
    private EditText registrationPassword2Field;

    /**
     * Assigned in onCreate and read later from the AsyncTask background threads for the push token
     * and when saving credentials.
     */
    private ApplicationPreferences preferences = null;
    /**
     * Index of the page shown before the current navigation, or -1 when there is none;
     * onBackPressed returns to it once and then resets it.
     */
    private int lastViewId = -1;

    /**
     * Null means the next login reads the typed password; non-null means it logs in with this
     * stored hash instead. The login button and the Done key clear it, and auto-login fills it
     * from preferences.
     */
    protected byte[] lastPasswordHash;
    /**
     * Hides the progress dialog during login and makes the logo listener show the auto-login page;
     * it is cleared after a failed or cancelled attempt.
     */
    private boolean autoLogin = false;
    /**
     * Replaced by each login call and never reset to null; onBackPressed only checks that one has
     * been created.
     */
    private AsyncTask<Void, Void, String> loginAsyncTask = null;


    /*
                 Initialization
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Protection against starting any activity as MAIN one, except LoginActivity
        if (!isTaskRoot()) {
            // When other activities already sit below this one in the task and it was launched
            // from the launcher with ACTION_MAIN, this instance finishes at once rather than
            // stacking a second login screen on the running task.
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                logd(LOG_TAG, "Login activity is running but must not");
                finish();
                return;
            }
        }

        logd(LOG_TAG, "Login activity is started");

        preferences = ApplicationPreferences.getInstance(this);

        // Read once here and used both for the toast and in the auto-login condition below.
        final boolean wasLoggedOut = getIntent().getBooleanExtra(EXTRA_ANOTHER_USER_LOGGED_IN, false);
        if (wasLoggedOut) {
            Toast.makeText(this, R.string.error_your_session_has_expired, Toast.LENGTH_LONG).show();
            logd(LOG_TAG, "Another user is logged in with this account");
        }

        // portrait_only is a boolean resource, so the orientation lock can differ between device
        // configurations.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.activity_login);

        // GCM registration starts only when Play Services are available and no token is stored
        // yet; when checkPlayServices returns false it may already have shown its own dialog.
        if (checkPlayServices() && preferences.getToken().isEmpty()) {         // Start IntentService to register this application with GCM.
            final Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }


        // Auto-login needs saving enabled and a stored hash, and is skipped when the intent
        // reports that another login ended this session.
        autoLogin = preferences.isSaveCredentialsEnabled() && (preferences.getPasswordHash() != null) && !wasLoggedOut;

        viewAnimator = (ViewAnimator) findViewById(R.id.view_switcher);
        viewAnimator.setInAnimation(this, R.anim.abc_fade_in);
        viewAnimator.setOutAnimation(this, R.anim.abc_fade_out);

        findViewById(R.id.btn_switch_to_log_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(LoginActivity.LOGIN_VIEW_ID);
            }
        });

        // Hides the soft keyboard and clears lastPasswordHash so that a manual login always uses
        // the typed password, never a stored hash.
        View loginButton = findViewById(R.id.btn_log_in);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                lastPasswordHash = null;
                login();
            }
        });

        findViewById(R.id.btn_switch_to_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(LoginActivity.SIGNUP_VIEW_ID);
            }
        });

        View signupButton = findViewById(R.id.btn_registration_sign_up);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });

        // These fields and the two link views below must be assigned before the first showPage
        // call, which touches all of them.
        registrationUsernameField = (EditText) findViewById(R.id.et_registration_username);
        registrationPasswordField = (EditText) findViewById(R.id.et_registration_password);
        registrationPassword2Field = (EditText) findViewById(R.id.et_registration_password2);
        // Done on the confirmation field submits sign-up; returning false leaves the editor's
        // default Done handling in place.
        registrationPassword2Field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    signUp();
                }
                return false;
            }
        });

        signUpLinkView = findViewById(R.id.sign_up_link);
        signUpLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(LoginActivity.SIGNUP_VIEW_ID);
            }
        });

        loginLinkView = findViewById(R.id.login_link);
        loginLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(LoginActivity.LOGIN_VIEW_ID);
            }
        });
        loginLinkView.setVisibility(View.INVISIBLE);

        termsConditionsLinkView = findViewById(R.id.terms_and_conditions_link);
        termsConditionsLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsAndConditions();
            }
        });

        // Returning users start on the login form and a first launch starts on the welcome page;
        // the first-launch flag is cleared only after a successful login or sign-up.
        if (!preferences.isFirstLaunch()) {
            showPage(LOGIN_VIEW_ID);
        } else {
            showPage(MAIN_VIEW_ID);
        }
        // Hidden again although showPage just showed it on the login page, so it appears only
        // through the fade in the logo listener. lastViewId is reset so that the starting page is
        // not treated as a Back target.
        signUpLinkView.setVisibility(View.INVISIBLE);
        lastViewId = -1;

        usernameTextEdit = (EditText) findViewById(R.id.username);
        usernameTextEdit.setText(preferences.getLastUsername());

        passwordTextEdit = (EditText) findViewById(R.id.password);
        // After the typeface is set, any change to the password text clears the error on the
        // username field, because most login errors are put on that field.
        passwordTextEdit.setTypeface(Typeface.DEFAULT);
        passwordTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { usernameTextEdit.setError(null); }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Done on the password field behaves like the login button: the stored hash is dropped and
        // the typed password is used.
        passwordTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    lastPasswordHash = null;
                    login();
                }
                return false;
            }
        });

        // Unchecking clears the saved password in preferences right away; checking stores nothing
        // until a later login or sign-up passes the box state to saveCredentials.
        saveCredsCheckbox = (CompoundButton) findViewById(R.id.checkbox_save_password);
        saveCredsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    preferences.clearSavedPassword();
                }
            }
        });

        saveCredsCheckbox.setChecked(preferences.isSaveCredentialsEnabled());

        // The pages stay invisible until the logo animation ends, while auto-login starts now and
        // runs during the animation.
        viewAnimator.setVisibility(View.INVISIBLE);
        if (autoLogin) {
            lastPasswordHash = preferences.getPasswordHash();
            login();
        }

        // The logo fades in over 1000 ms. The translate waits a 2000 ms offset, then moves the
        // logo up from 100 pixels below over 1000 ms, so the set ends about 3000 ms after it
        // starts. Fill-after keeps the final alpha and position.
        Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setDuration(1000);
        alphaAnim.setFillAfter(true);

        Animation translateAnim = new TranslateAnimation(0.0f, 0.0f, 100.0f, 0.0f);
        translateAnim.setDuration(1000);
        translateAnim.setFillAfter(true);
        translateAnim.setStartOffset(2000);
        // Passing true makes both animations share the set's interpolator.
        AnimationSet animSet = new AnimationSet(true);

        animSet.addAnimation(alphaAnim);
        animSet.addAnimation(translateAnim);
        animSet.setFillAfter(true);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // A separate 1000 ms fade for the pages, which only now become visible.
                Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                alphaAnim.setDuration(1000);
                alphaAnim.setFillAfter(true);
                viewAnimator.setVisibility(View.VISIBLE);
                viewAnimator.startAnimation(alphaAnim);
                // During auto-login the auto-login page replaces the page chosen in onCreate. That
                // page stays recorded in lastViewId, but onBackPressed ignores it while the task
                // exists.
                if (autoLogin) {
                    showPage(AUTOLOGIN_VIEW_ID);
                }
                // The sign-up link fades in only when the login page is current.
                if (viewAnimator.indexOfChild(viewAnimator.getCurrentView()) == LOGIN_VIEW_ID) {
                    signUpLinkView.setVisibility(View.VISIBLE);
                    Animation signUpLinkAnim = new AlphaAnimation(0.0f, 1.0f);
                    signUpLinkAnim.setDuration(1000);
                    signUpLinkAnim.setFillAfter(true);
                    signUpLinkAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Clears the finished animation from the link so it stays visible on
                            // its own, not only through fill-after.
                            signUpLinkView.setAnimation(null);
                        }
                    });
                    signUpLinkView.startAnimation(signUpLinkAnim);
                }
            }
        });

        // Starts the sequence; everything in the listener above runs only after this set ends.
        findViewById(R.id.logo).startAnimation(animSet);

        //Init font manager
        new Thread() {
            // Loads fonts ahead of time on a separate thread, and any failure is swallowed so it
            // cannot affect login.
            public void run() {
                try {
                    FontManager.getFonts(LoginActivity.this);
                } catch (Throwable t) { /* ignore */ }
            }
        }.start();
    }


    /*
                            Terms and conditions
     */
    private void showTermsAndConditions() {
        final Intent intent = new Intent(this, TermsAndConditionsActivity.class);
        startActivity(intent);
    }

    /*
                        Authentication
     */
    //Called only from the UI thread
    private void login() {
        // Normal logins pass no code; only the two-factor dialog calls the overload with a code.
        login(null);
    }

    private void login(String authCode) {
        // Runs the UI checks before and after on the main thread and the network steps in
        // doInBackground; the returned string is null for success or the message to show.
        loginAsyncTask = new AsyncTask<Void, Void, String>() {
            // Starts as a plain ProgressDialog so onPostExecute can always call dismiss, even
            // during auto-login when no dialog is shown.
            private ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
            // Errors go to the username field unless the password was found empty.
            private boolean isUsernameError = true;

            @Override
            protected void onPreExecute() {
                logd(LOG_TAG, "Login is started");

                if (!autoLogin) {
                    progressDialog = UICommon.createProgressDialog(LoginActivity.this, R.string.authenticating, false);
                    progressDialog.show();
                }
                usernameTextEdit.setError(null);
                passwordTextEdit.setError(null);
            }

            @Override
            protected String doInBackground(Void... params) {
                String error = null;

                try {
                    //Get username from EditText
                    final String username = usernameTextEdit.getText().toString().toLowerCase(Locale.ROOT);
                    if (username.isEmpty()) {
                        error = getString(R.string.error_the_username_cannot_be_empty);
                        loge(LOG_TAG, "Login failed. Empty username.");
                        return error;
                    }

                    //Get password from EditText or the saved password hash if auto-login is used
                    String password = null;
                    // With a stored hash in use, password stays null; that selects the hash branch
                    // in the static login and skips computing the hash again at the end.
                    if (lastPasswordHash == null) {
                        password = passwordTextEdit.getText().toString();
                        if (password.isEmpty()) {
                            error = getString(R.string.error_the_password_cannot_be_empty);
                            isUsernameError = false;
                            loge(LOG_TAG, "Login failed. Empty password.");
                            return error;
                        }
                    }

                    //Wait briefly for a previous session to end
                    final ApplicationController appController = ApplicationController.getInstance();

                    // Polls while a user is still logged in. i starts at 20 and is decremented
                    // before each check, so the sleeps happen for i = 19 down to 1: at most 19 ×
                    // 100 ms = 1.9 seconds. After that, login goes ahead even if the previous
                    // session is still active.
                    for (int i = 20; (appController.isUserLoggedIn()) && (--i > 0); ) Thread.sleep(100);

                    final Client apiClient = appController.getClient();
                    //Needed for push notifications
                    apiClient.setDeviceType(ClientTypes.DeviceType.kAndroidDevice);
                    // The token is empty until GCM registration stores one; once set, it is sent
                    // so that the server can push to this device.
                    String token = preferences.getToken();
                    if (!token.isEmpty()) {
                        apiClient.setDeviceToken(token);
                    }

                    // Network and chat failures come back as a string, while client errors are
                    // thrown and handled in the catches below.
                    error = login(LoginActivity.this, apiClient, username, authCode, password, lastPasswordHash);
                    // Services are disconnected before the message is returned, so a half-finished
                    // login does not leave chat connected.
                    if (error != null) {
                        ApplicationController.getInstance().disconnectServices();
                        return error;
                    }

                    // Settings load synchronously before success is reported, so MainActivity
                    // starts with them in place; contacts and mail status are only requested here.
                    ApplicationController.getInstance().getSettingsManager().loadSettingsSync();

                    appController.getContactManager().requestContactList();
                    appController.getEmailManager().updateMailStatusAsync();

                    // Avatar failures are logged and do not fail the login; a missing avatar is
                    // expected and is not logged at all.
                    try {
                        appController.getContactManager().updateOwnAvatar();
                    } catch (IOException ex) {
                        Kryptos.logd("Updating own avatar Error:" + ex.getMessage(), ex);
                    } catch (KryptosException ex) {
                        if (ex.getErrorCode() != ClientTypes.ErrorCode.kAvatarNotExists) {
                            Kryptos.logd("Error:" + ex.getMessage(LoginActivity.this), ex);
                        }
                    }

                    // For a typed password the hash is computed from the username and the
                    // password; with auto-login the stored hash is saved back unchanged.
                    byte[] passwordHash = lastPasswordHash;
                    if (password != null) {
                        passwordHash = apiClient.getPasswordHash(username, password);
                    }

                    // Passes the current checkbox state along with the hash, so saving credentials
                    // follows the box at the moment of success.
                    preferences.saveCredentials(username, passwordHash, saveCredsCheckbox.isChecked());
                    return null;
                } catch (GhostmailException e) {
                    loge(LOG_TAG, "Login failed. Wrapper processing issue.", e);
                    error = getString(R.string.error_unknown);
                } catch (KryptosException e) {
                    loge(LOG_TAG, "Login failed.", e);
                    error = e.getMessage(LoginActivity.this);

                    // When two-factor authentication is required, the error is still returned and
                    // shown, and the dialog posted to the UI thread lets the user try again with a
                    // code.
                    if(e.getErrorCode() == ClientTypes.ErrorCode.k2FARequired) {
                        showTFADialog();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Every caught failure reaches this disconnect; success has already returned
                // inside the try.
                ApplicationController.getInstance().disconnectServices();
                error = (error == null) ? getString(R.string.error_unknown) : error;
                return error;
            }

            @Override
            protected void onCancelled() {
                // A cancelled task only drops the auto-login flag, so later attempts show the
                // progress dialog.
                if (autoLogin) {
                    autoLogin = false;
                }
            }

            @Override
            protected void onPostExecute(String error) {
                progressDialog.dismiss();
                if (error == null) {
                    // Clearing the first-launch flag makes the next start open on the login form.
                    preferences.setFirstLaunchFlag(false);

                    final Intent loginIntent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(loginIntent);
                    // Finishing keeps this screen out of the back stack, so Back from MainActivity
                    // does not return to login.
                    finish();
                    logd(LOG_TAG, "Login finished");
                } else {
                    // A failed auto-login falls back to the login form so the user can type
                    // credentials.
                    if (autoLogin) {
                        showPage(LOGIN_VIEW_ID);
                    }
                    // After an attempt with a two-factor code, the password field is emptied.
                    if (authCode != null) passwordTextEdit.setText("");
                    if (isUsernameError) {
                        usernameTextEdit.requestFocus();
                        usernameTextEdit.setError(error);
                    } else {
                        passwordTextEdit.requestFocus();
                        passwordTextEdit.setError(error);
                    }

                    if (autoLogin) {
                        autoLogin = false;
                    }
                }
            }
        };

        loginAsyncTask.execute();
    }


    /**
     * This method is for internal login without interacting with the UI thread
     *
     *
     * @param context
     * @param apiClient
     * @param username
     * @param authCode
     * @param password
     * @param lastPasswordHash  password hash
     * @return null or the error message
     * @throws GhostmailException
     * @throws KryptosException
     */
    public static String login(Context context, Client apiClient, String username, String authCode, String password, byte[] lastPasswordHash) throws GhostmailException, KryptosException {
        // Static and free of views so that it can be called off the UI thread with any context and
        // client.
        logd(LOG_TAG, "Internal login start");

        String error = null;

        try {
            // The username is stored before any check, so the form is prefilled next time even
            // when this login fails.
            ApplicationPreferences.getInstance(context).setLastUsername(username);

            // With neither a password nor a hash there is nothing to send, and this is reported
            // with the network-error code.
            if ((password == null) && (lastPasswordHash == null)) {
                throw new KryptosException(ClientTypes.ErrorCode.kNetworkError);
            }

            // The stored-hash call also takes the code, which may be null. For example, auto-login
            // passes a null password and the saved hash and takes the first branch, while a retry
            // from the two-factor dialog after a typed login takes the second.
            if (password == null) {
                apiClient.login(username, lastPasswordHash, authCode);
            } else if (authCode != null) {
                apiClient.login(username, password, authCode);
            } else {
                apiClient.login(username, password);
            }

            // A login that produces no session is also reported with the network-error code.
            ClientSession clientSession = apiClient.getClientSession();
            if (clientSession == null) {
                throw new KryptosException(ClientTypes.ErrorCode.kNetworkError);
            }

            final ChatClientInfo chatClientInfo = clientSession.getChatInfo();
            final ApplicationController appController = ApplicationController.getInstance();

            ChatController chatController = appController.getChatController();
            // Chat sign-in uses the jid and chat password from the session, and notifications are
            // set up only after it returns.
            chatController.login(clientSession, chatClientInfo.jid, chatClientInfo.chatPassword);
            ApplicationController.getInstance().getNotificationManager().initNotificationEnvironment();
        } catch (InterruptedException e) {
            loge(LOG_TAG, "Login failed. Task has been interrupted");
        } catch (IOException e) {
            error = context.getString(R.string.error_please_check_your_network_connection_and_try_again_);
            loge(LOG_TAG, "Login failed. Network IO exception.", e);
        } catch (SmackException e) {
            error = context.getString(R.string.error_chat_server_unavailable);
            loge(LOG_TAG, "Login failed. XMPP protocol exception.", e);
        } catch (XMPPException e) {
            error = context.getString(R.string.error_chat_server_unavailable);
            loge(LOG_TAG, "Login failed. XMPP protocol exception.", e);
        }

        logd(LOG_TAG, "Internal login end");

        return error;
    }


    /*
                            Sign up
     */
    private void signUp() {
        // Locally, only the two passwords are compared; format rules come from the server, whose
        // error codes are mapped in the catch below.
        final String username = registrationUsernameField.getText().toString();
        final String password = registrationPasswordField.getText().toString();
        final String password2 = registrationPassword2Field.getText().toString();

        if (!password.equals(password2)) {
            registrationPassword2Field.requestFocus();
            registrationPassword2Field.setError(getString(R.string.error_passwords_not_equal));
        } else {
            new AsyncTask<Void, Void, String>() {
                ProgressDialog progressDialog = null;
                // Errors go to the username field unless the server rejected the password format.
                boolean usernameError = true;
                // Server message shown as a toast when the field error is replaced by the username
                // instructions.
                private String popupError = null;

                @Override
                protected void onPreExecute() {
                    logd(LOG_TAG, "Registration up is started");
                    progressDialog = UICommon.createProgressDialog(LoginActivity.this, R.string.signing_up, false);
                    progressDialog.show();
                }

                @Override
                protected String doInBackground(Void... params) {
                    String error;

                    try {
                        final ApplicationController appController = ApplicationController.getInstance();

                        final Client apiClient = appController.getClient();
                        //Needed for push notifications
                        apiClient.setDeviceType(ClientTypes.DeviceType.kAndroidDevice);
                        String token = preferences.getToken();
                        if (!token.isEmpty()) {
                            apiClient.setDeviceToken(token);
                        }
                        // The username check comes before registration, so a rejected name throws
                        // before any account is created.
                        apiClient.checkUsername(username);
                        apiClient.registerUser(username, password);

                        // The password is non-null here, so the password branch of the static
                        // login is used whatever lastPasswordHash holds.
                        error = login(LoginActivity.this, apiClient, username, null, password, lastPasswordHash);
                        if (error != null) {
                            ApplicationController.getInstance().disconnectServices();
                            return error;
                        }
                        ApplicationController.getInstance().getNotificationManager().initNotificationEnvironment();
                        ApplicationController.getInstance().getSettingsManager().loadSettingsSync();

                        try {
                            // A new account clears any cached avatar from an earlier user;
                            // failures are only logged.
                            appController.getContactManager().clearOwnAvatar();
                        } catch (GhostmailException ex) {
                            Kryptos.logd("Clear previous avatar Error: " + ex.getMessage(), ex);
                        } catch (KryptosException ex) {
                            Kryptos.logd("Clear previous avatar Error: " + ex.getMessage(LoginActivity.this), ex);
                        }

                        // The hash comes from the new password, so a later auto-login can use it.
                        byte[] passwordHash = apiClient.getPasswordHash(username, password);
                        preferences.saveCredentials(username, passwordHash, saveCredsCheckbox.isChecked());
                        return null;
                    } catch (GhostmailException e) {
                        loge(LOG_TAG, "Sign up failed. Wrapper processing issue.", e);
                        error = getString(R.string.error_unknown);
                    } catch (KryptosException e) {
                        loge(LOG_TAG, "Sign up failed.", e);
                        error = e.getMessage(LoginActivity.this);

                        // A password-format error moves the message to the password field. A
                        // server error becomes the username instructions only when the name fails
                        // the local pattern or is shorter than 3 characters, so "ab" qualifies by
                        // length. A username-format error always becomes the instructions, with
                        // the server text kept for the toast.
                        if (e.getErrorCode() == ClientTypes.ErrorCode.kInvalidPasswordFormat) {
                            usernameError = false;
                        } else if (e.getErrorCode() == ClientTypes.ErrorCode.kServerError) {
                            if (!USERNAME_VALIDATION_PATTERN.matcher(username).matches() || username.length() < 3) {
                                popupError = error;
                                error = getString(R.string.username_instruction);
                            }
                        } else if (e.getErrorCode() == ClientTypes.ErrorCode.kInvalidUsernameFormat) {
                            popupError = error;
                            error = getString(R.string.username_instruction);
                        }
                    }

                    // Reached only on failure; success returns inside the try.
                    ApplicationController.getInstance().disconnectServices();

                    error = (error == null) ? getString(R.string.error_unknown) : error;
                    return error;
                }

                @Override
                protected void onPostExecute(String error) {
                    progressDialog.dismiss();
                    if (error == null) {
                        preferences.setFirstLaunchFlag(false);

                        final Intent loginIntent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(loginIntent);
                        finish();
                    } else {
                        // A password-format failure also gets an alert listing the password
                        // requirements.
                        if (!usernameError) {
                            new AlertDialog.Builder(LoginActivity.this).
                                    setMessage(R.string.error_password_not_pass_requirements).
                                    setPositiveButton(R.string.ok, null).
                                    create().
                                    show();
                        }

                        // The error goes on the username field by default, or on the password
                        // field after a password-format error.
                        int fieldId = usernameError ? R.id.et_registration_username : R.id.et_registration_password;
                        EditText field = (EditText) LoginActivity.this.findViewById(fieldId);
                        field.requestFocus();
                        field.setError(error);
                    }

                    // The server message is shown as a toast in addition to the instructions on
                    // the field.
                    if (popupError != null) {
                        Toast.makeText(LoginActivity.this, popupError, Toast.LENGTH_LONG).show();
                    }
                    logd(LOG_TAG, "Registration finished");
                }
            }.execute();
        }
    }


    /*
                            Push notifications (GCM)
     */
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only on SUCCESS; for recoverable results the library's error dialog is
        // shown, with 9000 passed as its request code.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                logd(LOG_TAG, "This device is not supported GooglePlayServices. So we can't use push notifications.");
            }
            return false;
        }
        return true;
    }


    /*
                            Other
     */
    @Override
    public void onBackPressed() {
        // While auto-login is running, Back only forgets the recorded page and stays here.
        // Otherwise a recorded page is shown once, and with none recorded the activity handles
        // Back as usual.
        if (autoLogin && (loginAsyncTask != null)) {
            lastViewId = -1;
        } else if (lastViewId >= 0) {
            showPage(lastViewId);
            lastViewId = -1;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The sign-up link shows only on the login page and the login link only on the sign-up page,
     * and opening sign-up clears its fields and errors each time.
     */
    private void showPage(int pageId) {
        if (pageId == LOGIN_VIEW_ID) {
            signUpLinkView.setVisibility(View.VISIBLE);
        } else {
            signUpLinkView.setVisibility(View.INVISIBLE);
        }

        if (pageId == SIGNUP_VIEW_ID) {
            registrationUsernameField.setText("");
            registrationPasswordField.setText("");
            registrationPassword2Field.setText("");
            registrationUsernameField.setError(null);
            registrationPasswordField.setError(null);
            registrationPassword2Field.setError(null);
            loginLinkView.setVisibility(View.VISIBLE);
        } else {
            loginLinkView.setVisibility(View.INVISIBLE);
        }

        // Records the page being left only when none is recorded, so the first page stays the Back
        // target. For example, going from welcome (0) to login (1) records 0, moving on to sign-up
        // keeps 0, and Back returns to welcome.
        if (lastViewId == -1) {
            lastViewId = viewAnimator.indexOfChild(viewAnimator.getCurrentView());
        }
        // The auto-login page is never kept as a Back target.
        if (lastViewId == AUTOLOGIN_VIEW_ID) {
            lastViewId = -1;
        }

        viewAnimator.setDisplayedChild(pageId);
    }

    private void showTFADialog() {
        // Posted to the UI thread because it is called from doInBackground.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(LoginActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_tfa);

                final EditText tfaEditText = (EditText)dialog.findViewById(R.id.tfaEditText);
                dialog.findViewById(R.id.authnticateButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Starts a new login task carrying the code; the password field or stored
                        // hash is read again as in the first attempt.
                        login(tfaEditText.getText().toString());
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }
}
