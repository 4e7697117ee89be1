/*
 * Process-wide singleton that owns the backend client and the managers built on it.
 * getInstance(context) must run first; after that the no-argument getInstance returns the same
 * object. The client and most managers are created lazily on their first get and torn down by
 * disconnectServices, while the chat controller is built once in the constructor and kept. Client
 * session expiry, logout and a failed checkIsSessionActive each lead to LoginActivity. Of the
 * activity lifecycle callbacks, only onActivityResumed acts: it hands the activity to the chat
 * controller.
 */
package com.vellemex.ghostapp.controllers;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.vellemex.ghostapp.GhostMailApplication;
import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.activities.LoginActivity;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.common.UICommon;
import com.vellemex.ghostapp.notifications.NotificationManager;
import com.vellemex.ghostapp.sdk.Client;
import com.vellemex.ghostapp.sdk.ClientSession;
import com.vellemex.ghostapp.sdk.ClientTypes;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;
import com.vellemex.ghostapp.sdk.callbacks.SessionExpiredCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public class ApplicationController implements Application.ActivityLifecycleCallbacks {
	private final static String LOG_TAG = ApplicationController.class.getSimpleName();
	/**
	 * Static, so the one-shot login guard spans every activity that calls checkIsSessionActive.
	 */
	private static AtomicBoolean loginIsStarted = new AtomicBoolean(false);

	private static ApplicationController applicationController = null;

	private GhostMailApplication context = null;
	private ChatController chatController = null;
	private ContactManager contactManager = null;
	private EmailManager emailManager = null;
	private NotificationManager notificationManager = null;
	private SettingsManager settingsManager = null;
	private ConnectionManager connectionManager = null;
	private Client client = null;

	/**
	 * @throws GhostmailException 
	 */
	private ApplicationController(GhostMailApplication context) throws GhostmailException {
		Kryptos.logd(LOG_TAG, "Application controller is created " + this.hashCode());
		this.context = context;

		// Preferences are obtained with this context before any manager is built, and the returned
		// instance is not kept.
		ApplicationPreferences.getInstance(context);
		connectionManager = new ConnectionManager(context);
		chatController = new ChatController(this.context);
	}

	/**
	 * Only the first call creates the controller. Later calls return it and ignore their context
	 * argument.
	 */
	public static ApplicationController getInstance(GhostMailApplication context) throws GhostmailException {
		if (applicationController == null) {
			applicationController = new ApplicationController(context);
		}

		return applicationController;
	}

	/**
	 * Throws a RuntimeException until the one-argument form has run.
	 */
	public static ApplicationController getInstance() {
		if (applicationController == null) {
			throw new RuntimeException("Application controller must be initialized in Application class");
		}

		return applicationController;
	}
	
	/**
	 * Disconnects all connection from GhostApp backend
	 * (chat and contact connections)
	 */
	public void disconnectServices() {
		disconnectServices(true);
	}

	/**
	 * Passing false keeps the Client while the other services are torn down, which the
	 * session-expiry path relies on. The chat controller is disconnected only if it is connected,
	 * and it is never nulled, so getChatController keeps returning it. The other managers are
	 * nulled, and their getters rebuild them on the next call.
	 */
	public void disconnectServices(boolean clearClientInstance) {
		if (chatController != null) {
			if (chatController.isConnected()) {
				chatController.disconnect();
			}
			
	        // drop chats history
	        try {
				// A failure here is swallowed so the remaining managers are still torn down.
				chatController.getChatsHistory().destroy();
			} catch (GhostmailException e) {
			}
		}
		
		if (emailManager != null) {
			emailManager.destroy();
			emailManager = null;
		}

		if (connectionManager != null) {
			connectionManager.unregisterReceivers();
			connectionManager = null;
		}

		if (contactManager != null) {
			contactManager.destroy();
			contactManager = null;
		}

		if (client != null && clearClientInstance) {
			client.free();
			client = null;
		}
	}

	public ChatController getChatController() {
		return chatController;
	}

	public ContactManager getContactManager() throws GhostmailException {
		if (contactManager == null) {
			contactManager = new ContactManager(context, getClient(), chatController);
		}

		return contactManager;
	}

	/**
	 * Each newly built client also registers a fresh session-expiry callback through the static
	 * Client setter.
	 */
	public Client getClient() throws GhostmailException {
		if (client == null) {
			client = new Client(UrlStorage.getConnectionServerUrl());
			Client.setSessionExpiredCallback(new SessionExpiredCallback()
			{
				// Starts at 0, so the first expiry is always handled, because the current time
				// minus 0 far exceeds 10000 ms.
				private long lastSessionExpiredTime = 0;
				
				@Override
				public void onSessionExpired()
				{
					/* Handle session expiry only once within the interval below. */
					long currentTime = System.currentTimeMillis();
					long timeDiffFromLastCall = currentTime - lastSessionExpiredTime;
					
					// The window counts from the last handled call, since the time is updated only
					// there. With calls at t, t+4000 and t+12000 ms, the second call returns early
					// and the third is handled.
					if (timeDiffFromLastCall < 10000) // 10 sec
					{
						return;
					}
					else
					{
						lastSessionExpiredTime = currentTime;
					}
					
					Kryptos.logd(LOG_TAG, "Session expired, show LoginActivity.");
					
					// Services are torn down but the client is kept. NEW_TASK with CLEAR_TASK
					// replaces the existing activities, so Back cannot return to screens of the
					// expired session.
					disconnectServices(false);
					Intent intent = new Intent(context, LoginActivity.class);
					intent.putExtra(LoginActivity.EXTRA_ANOTHER_USER_LOGGED_IN, true);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent);
				}
			});
		}
		return client;
	}

	public EmailManager getEmailManager() throws GhostmailException {
		if (emailManager == null) {
			Client client = getClient();
			emailManager = new EmailManager(context, client);
		}

		return emailManager;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Gives the chat controller whichever activity is currently in the foreground.
		chatController.setActivity(activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	/**
	 * The notification, settings and connection managers are built lazily from the application
	 * context.
	 */
	public NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = new NotificationManager(context);
		}

		return notificationManager;
	}

	public SettingsManager getSettingsManager() {
		if (settingsManager == null) {
			settingsManager = new SettingsManager(context);
		}

		return settingsManager;
	}

	public ConnectionManager getConnectionManager() {
		if (connectionManager == null) {
			connectionManager = new ConnectionManager(context);
		}

		return connectionManager;
	}

	/**
	 * @return true if the client exists and has a session,
	 * every other case it will return false
	 */
	public boolean isUserLoggedIn() {
		boolean loggedIn = false;
		try {
			if (client == null) {
				Kryptos.logd(LOG_TAG, "ApplicationController.isUserLoggedIn(): client == null.");
			} else if (client.getClientSession() == null) {
				Kryptos.logd(LOG_TAG, "ApplicationController.isUserLoggedIn(): client.getClientSession() == null.");
			}

			if (client != null && client.getClientSession() != null) {
				loggedIn = true;
			}
		} catch (GhostmailException e) {
			Kryptos.logd(LOG_TAG, "ApplicationController.isUserLoggedIn(): client.getClientSession() == null.");
		}

		return loggedIn;
	}

	/**
	 * Reads the static field directly, so an uninitialised controller gives false instead of the
	 * exception thrown by getInstance().
	 */
	public static boolean checkIsSessionActive(Activity activity) {
		boolean isSessionActive = true;
		ApplicationController controller = applicationController;

		// isUserLoggedIn is evaluated again in the logging branch, so its debug messages can
		// appear twice.
		if (controller == null || !controller.isUserLoggedIn()) {
			Kryptos.logd(LOG_TAG, "Application session is not active, show LoginActivity.");
			
			if (controller == null) {
				Kryptos.logd(LOG_TAG, "ApplicationController = null.");
			}
			else if (!controller.isUserLoggedIn()) {
				Kryptos.logd(LOG_TAG, "ApplicationController.isUserLoggedIn = false.");
			}
			
			// getAndSet lets only the first failed check start LoginActivity and finish the
			// calling activity, until a check finds a session again. Every failed check still
			// returns false.
			if (!loginIsStarted.getAndSet(true)) {
				Intent login = new Intent(activity, LoginActivity.class);
				Kryptos.logd(LOG_TAG, "LOGIN IS RUN IN checkIsSessionActive");
				activity.startActivity(login);
				activity.finish();
			}
			
			isSessionActive = false;
		}
		else {
			// With a session again, a later lapse starts LoginActivity again.
			loginIsStarted.set(false);
		}

		return isSessionActive;
	}

	/**
	 * Shows a progress dialog on the UI thread and clears the saved password and last username in
	 * the background. It then clears the device info and logs out the session. Afterwards it opens
	 * LoginActivity in a cleared task.
	 */
	public void logout(final Activity context) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			ProgressDialog progressDialog = null;
			
			@Override
			protected void onPreExecute() {
				progressDialog = UICommon.createProgressDialog(context, R.string.please_wait, false);
				progressDialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					ApplicationPreferences preferences = ApplicationPreferences.getInstance(context);

					if (preferences == null) {
						return null;
					}

					preferences.clearSavedPassword();
					preferences.setLastUsername("");

					ClientSession session = getClient().getClientSession();

					if (session == null) {
						return null;
					}

					/* clear the device info before logging out */
					session.updateDeviceInfo(ClientTypes.DeviceType.kAndroidDevice, null);
					session.logout();
				} catch (GhostmailException | KryptosException e) {
					Kryptos.loge(LOG_TAG, e.getMessage(), e);
				}

				// This is reached after the logout attempt, even when that attempt throws a caught
				// exception. The early returns for missing preferences or a missing session skip
				// it, so in those cases services stay connected.
				disconnectServices();
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// The dismiss is skipped when the activity is already finishing, but LoginActivity
				// is still started. Any exception here is only logged.
				try {
					if (!context.isFinishing()) {
						progressDialog.dismiss();
					}
					
					Kryptos.logd(LOG_TAG, "Logout finished. Show LoginActivity.");
					Intent intent = new Intent(context, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent);
				} catch (Exception ex) {
					Kryptos.loge(LOG_TAG, ex.getMessage(), ex);
				}
			}
		};

		task.execute();
	}

    /**
     * Builds a plain-text share intent whose message includes the last user's email, then wraps it
     * in a chooser. NEW_TASK is set on the chooser, the intent actually started from the
     * controller's context.
     */
    public void sendInvitation()
    {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_fried_subject));
        intent.putExtra(Intent.EXTRA_TEXT,    context.getString(R.string.invite_fried_message,
                   ApplicationPreferences.getInstance(context).getLastUserEmail()));

        intent = Intent.createChooser(intent, context.getString(R.string.invite_fried_via));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }
    
    public Context getContext() {
    	return context;
    }
}
