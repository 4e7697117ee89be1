/*
 * Keeps one XMPP client session through Smack and stores its chat traffic in a local history
 * database. login connects, authenticates, sets up the roster and message carbons, queries the
 * message archive and then re-sends the saved presence status. Messages from chats, carbon copies
 * and archive results all pass through processMessage. It unwraps copies from the user's own
 * account, drops those already stored near the last history update and saves the rest. Roster
 * callbacks push contacts and presence to the registered contact listeners. Connection and network
 * callbacks show toasts on the current activity and resend unsent messages after an error
 * disconnect is restored or the network returns.
 */
package com.vellemex.ghostapp.controllers;

import android.app.Activity;
import android.app.Application;
import android.widget.Toast;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.chat.ChatMessage;
import com.vellemex.ghostapp.chat.ChatsHistory;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.common.AsyncTaskVoid;
import com.vellemex.ghostapp.common.Utils;
import com.vellemex.ghostapp.contacts.ContactInfo;
import com.vellemex.ghostapp.contacts.interfaces.OnContactListChangedListener;
import com.vellemex.ghostapp.sdk.ClientSession;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.smack.extension.mam.MamManager;
import com.vellemex.ghostapp.smack.extension.mam.MamPacket;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.forward.packet.Forwarded;

/**
 * One instance is registered with Smack for new chats, incoming messages, roster changes and
 * connection events, and with ConnectionManager for network changes, all for its current
 * connection.
 */
public class ChatController implements
		ChatManagerListener,
		ChatMessageListener,
		RosterListener,
		ConnectionListener,
		ConnectionManager.INetworkStateListener {


	private static final String LOG_TAG = ChatController.class.getSimpleName();

    /**
     * The standard XMPP client-to-server port.
     */
    private static final int DEFAULT_XMPP_PORT = 5222;
	/**
	 * Width of the window, 10000 ms, ending at the last history update, whose stored messages are
	 * collected into last10secMessagesFromDB.
	 */
	private static final int TIME_10_SECONDS_IN_MILLISEC = 10000;
    private ChatManager chatManager;
	/**
	 * Null until login connects, and reset to null by disconnect or a failed connect;
	 * isInitialized and isConnected test it.
	 */
	private XMPPTCPConnection connection = null;
	private ApplicationPreferences preferences = null;
	private Application context = null;
	/**
	 * Written by setActivity and read inside connection callbacks that run on other threads, so
	 * volatile makes the latest activity visible to them.
	 */
	private volatile Activity activity = null;
	private ChatsHistory chatsHistory = null;
	private Roster roster = null;

	/**
	 * Copy-on-write so listeners can be added or removed while a roster callback is iterating over
	 * the set.
	 */
	private Set<OnContactListChangedListener> contactChangesListeners = new CopyOnWriteArraySet<OnContactListChangedListener>();
	private String currentChatContactID = null;
	/**
	 * Bare account name, with the contact source removed, compared with senders and recipients to
	 * recognise the user's own messages.
	 */
	private String currentUsername = null;

	/**
	 * This set contains messages stored during the last 10 sec. before the last chat history update.
	 * It is used to exclude them from carbon and MAM.
	 */
	private HashSet<String> last10secMessagesFromDB = null;


	/**
	 * Set by connectionClosedOnError and cleared in connected(), so only a reconnect that follows
	 * an error shows the restored toast and resends.
	 */
	private boolean disconnectedDuringError = false;

	/**
	 * Besides storing the context, it sets Smack's process-wide reconnection defaults, which apply
	 * to connections created afterwards.
	 */
	public ChatController(Application context) {
		Kryptos.logd(LOG_TAG, "Chat controller is created " + this.hashCode() );
		this.context = context;
		preferences = ApplicationPreferences.getInstance(context);

		// Set the default properties of ReconnectionManager
		ReconnectionManager.setEnabledPerDefault(true);
		// With the FIXED_DELAY policy set below, each automatic reconnect attempt waits a fixed 10
		// seconds.
		ReconnectionManager.setDefaultFixedDelay(10);
		ReconnectionManager.setDefaultReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
	}

	/**
	 * Throws instead of returning null, so a caller that runs before a successful login gets a
	 * checked error.
	 */
	public ChatsHistory getChatsHistory() throws GhostmailException {
		if( chatsHistory == null ) {
			throw new GhostmailException("Chat history is not initialized");
		}
		return chatsHistory;
	}

	/**
	 * True once a connection object exists, even if it is not connected.
	 */
	public boolean isInitialized() {
		return connection != null;
	}

	public boolean isConnected() {
		return connection != null && connection.isConnected();
	}

	/**
	 * Network callbacks stop first, then the field is cleared before the background disconnect.
	 * isConnected returns false at once, and the blocking Smack disconnect runs off the calling
	 * thread on the captured copy.
	 */
	public void disconnect() {
		ApplicationController.getInstance().getConnectionManager().removeNetworkStateListener(this);
		final XMPPTCPConnection localConnectionCopy = this.connection;
		this.connection = null;

		AsyncTaskVoid task = new AsyncTaskVoid() {
			@Override
			protected Void doInBackground(Void... params) {
				if (localConnectionCopy != null) {
					localConnectionCopy.disconnect();
				}
				return null;
			}
		};
		task.execute();
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void chatCreated(Chat chat, boolean isLocal) {
		// Every chat, local or remote, reports to this controller, so all its messages reach
		// processMessage.
		chat.addMessageListener(this);
	}

	/**
	 * Logs user into service.
	 * 
	 * @param username
	 *            User's email
	 * @param password
	 *            The password for the account
	 */
	public void login(ClientSession session, String username, String password) throws IOException, SmackException, XMPPException, InterruptedException {
		Kryptos.logd(LOG_TAG, "Login is started");

		// A live earlier connection is closed before the field is replaced.
		if( connection != null && connection.isConnected() ) {
			connection.disconnect();
		}

		// Authentication uses only the part before "@", so "user@host" gives "user", and a name
		// without "@" is used whole.
		currentUsername = Utils.removeContactSource(username);
		String name = username;
		if (name.contains("@")) {
			name = name.substring(0, name.indexOf("@"));
		}

		String serverStr = "ghostmail.com";

		// The random UUID suffix gives each login its own resource name.
		XMPPTCPConnectionConfiguration connectionConfig = XMPPTCPConnectionConfiguration.builder().setUsernameAndPassword(name, password)
				.setHost(UrlStorage.getServerHost())
				.setPort(DEFAULT_XMPP_PORT)
				.setServiceName(serverStr)
				.setResource(context.getString(R.string.xmpp_resource) + "_" + UUID.randomUUID())
				.setCompressionEnabled(true)
				.build();

		final int DEFAULT_TIMEOUT = 30000; // 30 second
		// The 30000 ms reply timeout is global and is set before the connection is created.
		SmackConfiguration.setDefaultPacketReplyTimeout(DEFAULT_TIMEOUT);
		connection = new XMPPTCPConnection(connectionConfig);
		connection.addConnectionListener(this);

		// connect() opens the stream only; authentication happens later in connection.login().
		connection.connect();

		if( ! connection.isConnected() ) {
			Kryptos.logw(LOG_TAG, "Cannot connect tp XMPP service");
			// On failure the method returns without creating history, and isInitialized then
			// reports false.
			connection = null;
		} else {
			Kryptos.logd(LOG_TAG, "Connected: " + connection.hashCode());

			// Initialize ChatsHistory; the one of an earlier login releases its database first
			if (chatsHistory != null) {
				chatsHistory.destroy();
			}
			// History is opened for the full username given, including any contact source.
			chatsHistory = new ChatsHistory(context, session, username);
			chatManager = ChatManager.getInstanceFor(connection);
			chatManager.addChatListener(this);

			// Start network state listener
			ApplicationController.getInstance().getConnectionManager().addNetworkStateListener(this);

			try {
				connection.login();
				Kryptos.logd(LOG_TAG, "Logged in");
			} catch (Exception ex) {
				// On a failed login, the history and chat listener created above are undone before
				// rethrowing, so getChatsHistory then throws.
				chatsHistory.destroy();
				chatsHistory = null;
				chatManager.removeChatListener(this);
				chatManager = null;
				throw ex;
			}

			// Get the contact list from server
			roster = Roster.getInstanceFor(connection);
			roster.addRosterListener(this);
			// Waits at most about 900 ms: with the prefix decrement there are nine 100 ms sleeps.
			// It goes on even if the roster is still not loaded.
			int tryCount = 10;
			while(! roster.isLoaded() && --tryCount > 0 ) {
				Thread.sleep(100);
			}

			// Enable Carbon from server side
			CarbonManager carbonManager = CarbonManager.getInstanceFor(connection);
			// Carbons make the server copy messages of the account's other resources here; they
			// arrive in processMessage wrapped in a carbon extension.
			carbonManager.enableCarbons();

			// Check if we need to retrieve MAM messages to load them into DB.
			Date lastChatHistoryUpdateDate = ApplicationPreferences.getInstance(context).getLastChatHistoryUpdateDate();
			// Without a saved update date, the newest stored message date is used. If both are
			// null, the archive is queried from epoch 0, which means everything.
			if( lastChatHistoryUpdateDate == null ) {
				lastChatHistoryUpdateDate = chatsHistory.getLastMessageDate();
			}

			// Rebuilt on each login. If the last update was at time T, the bodies stored between
			// T-10000 ms and T are collected, and duplicate texts collapse into one entry.
			last10secMessagesFromDB = new HashSet<>();
			if( lastChatHistoryUpdateDate != null ) {
				List<ChatMessage> lastChatMessages = chatsHistory.getMessagesInRange(new Date(lastChatHistoryUpdateDate.getTime() - TIME_10_SECONDS_IN_MILLISEC), lastChatHistoryUpdateDate);
				for( ChatMessage message : lastChatMessages ) {
					last10secMessagesFromDB.add(message.getMessage());
				}
			}

			MamManager manager = new MamManager(connection);

			// Archive results come back as messages with the archive result extension, which
			// getForwardedMessage recognises.
			manager.queryArchive(null, lastChatHistoryUpdateDate == null? new Date(0) : lastChatHistoryUpdateDate, null, null);

			// Set persistent previous status for this account
			setStatus(preferences.getStatus());
		}
	}

	/**
	 * Added listeners get onContactAdded for added and updated roster entries and
	 * onPresenceChanged for presence changes.
	 */
	public void addContactChangesListener(OnContactListChangedListener listener) {
		contactChangesListeners.add(listener);
	}

	public void removeContactChangesListener(OnContactListChangedListener listener) {
		contactChangesListeners.remove(listener);
	}

	public ContactInfo.Status getPresence(String contactId) {
		// Online only when the roster reports an available presence; anything else is Offline.
		return roster.getPresence(contactId).isAvailable() ? ContactInfo.Status.Online : ContactInfo.Status.Offline;
	}

	/**
	 * Used for both added and updated entries, so listeners get onContactAdded in both cases.
	 */
	private ContactInfo createContactInfo(RosterEntry entry) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
		ContactInfo res = new ContactInfo();
		Presence presence = roster.getPresence(entry.getUser());
		res.setStatus(presence.isAvailable() ? ContactInfo.Status.Online : ContactInfo.Status.Offline);
		res.setContactId(entry.getUser());
		for( OnContactListChangedListener listener : contactChangesListeners ) {
			listener.onContactAdded(res);
		}
		return res;
	}

	public int getMessagesCountForContact(String contactID) {
		// Delegates to the history, which exists only after a successful login.
		return chatsHistory.getMessagesCountForContact(contactID);
	}

	public List<ChatMessage> getMessagesForContact(String contactID, int offset, int limit) {
		return chatsHistory.getMessagesForContact(contactID, offset, limit);
	}

	public Chat requestChatWithContact(String contactId) {
		// The new chat reports to this controller, so replies also reach processMessage.
		return chatManager.createChat(contactId, this);
	}

	@Override
	public void processMessage(Chat chat, Message message) {
		ChatMessage msg = null;
		// Non-null only for carbon or archive copies from the user's own account; anything else is
		// handled as a plain incoming message.
		Forwarded forwardedMessage = getForwardedMessage(message);

		if( forwardedMessage != null ) {
			Message innerMessage = (Message) forwardedMessage.getForwardedPacket();
			// Each stored message is skipped once, so a later message with the same text is kept.
			if( last10secMessagesFromDB.remove(innerMessage.getBody()) ) {
				return;
			}
			String to = Utils.removeContactSource(innerMessage.getTo());
			// A copy addressed to someone other than the current user was sent by the user, so it
			// is marked outgoing.
			boolean isOutgoing = ! to.equals(currentUsername);
			msg = new ChatMessage(innerMessage, isOutgoing);
			msg.setSendStatus(ChatMessage.SendStatus.Forwarded);
			// The delay stamp replaces the default date with the time the message was originally
			// sent.
			if( forwardedMessage.getDelayInformation() != null) {
				msg.setDate(forwardedMessage.getDelayInformation().getStamp());
			}
		} else {
			msg = new ChatMessage(message, false);
		}

		// Stanzas without a body are logged and not stored.
		if( msg.getMessage() == null ) {
			Kryptos.logd(LOG_TAG, "New ChatMessage without body. Is not supported. Skipped");
		} else {
			chatsHistory.addMessage(msg);
		}
	}

	private Forwarded getForwardedMessage(Message message) {
		Forwarded forwarded = null;

		// Only stanzas from the user's own account can carry a trusted forwarded copy.
		if( ! isFromOwnAccount(message) ) {
			return null;
		}

		CarbonExtension carbonExtension = CarbonExtension.from(message);
		MamPacket.MamResultExtension mamExtension = MamPacket.MamResultExtension.from(message);

		// The carbon extension is checked before the archive extension.
		if( carbonExtension != null ) {
			forwarded = carbonExtension.getForwarded();
		} else if( mamExtension != null ) {
			forwarded = mamExtension.getForwarded();
		}

		return forwarded;
	}

	private boolean isFromOwnAccount(Message message) {
		String from = message.getFrom();
		if( from == null ) {
			// A stanza without a sender is treated as coming from the user's own account.
			return true;
		}
		String bareFrom = Utils.removeContactSource(from);
		// Case-insensitive match on bare addresses; false if either side is null.
		return bareFrom != null && currentUsername != null && bareFrom.equalsIgnoreCase(currentUsername);
	}

	@Override
	public void entriesAdded(Collection<String> collection) {
		Kryptos.logd(LOG_TAG, "New contacts are added. Count: " + collection.size());
		// Each entry is handled separately, so one failure is logged without stopping the others.
		for(String rosterItemID : collection) {
			RosterEntry rosterEntry = roster.getEntry(rosterItemID);
			try {
				createContactInfo(rosterEntry);
			} catch (SmackException.NoResponseException e) {
				Kryptos.loge(LOG_TAG, "IO exception", e);
			} catch (XMPPException.XMPPErrorException e) {
				Kryptos.loge(LOG_TAG, "Protocol exception", e);
			} catch (SmackException.NotConnectedException e) {
				Kryptos.loge(LOG_TAG, "Connection is not established", e);
			}
		}

	}

	@Override
	public void entriesDeleted(Collection<String> collection) {
		// Deletions are only logged; listeners are not told.
		Kryptos.logd(LOG_TAG, "Contacts are removed. Count: " + collection.size());
	}

	@Override
	public void entriesUpdated(Collection<String> collection) {
		Kryptos.logd(LOG_TAG, "Contacts are updated. Count: " + collection.size());
		for(String contactId : collection) {
			RosterEntry entry = roster.getEntry(contactId);
			try {
				createContactInfo(entry);
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
			} catch (XMPPException.XMPPErrorException e) {
				e.printStackTrace();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
    }

	@Override
	public void presenceChanged(Presence presence) {
		// The contact source is stripped so that listeners get the bare contact ID.
		String normalizedContactId = Utils.removeContactSource(presence.getFrom());
		ContactInfo.Status status = presence.isAvailable()? ContactInfo.Status.Online : ContactInfo.Status.Offline;
		for( OnContactListChangedListener listener : contactChangesListeners ) {
			listener.onPresenceChanged(normalizedContactId, status);
		}
	}

	@Override
	public void authenticated(XMPPConnection connection, boolean b) {

	}

	@Override
	public void connected(XMPPConnection connection) {
		// Runs on every connect, including the first, but acts only after an error disconnect. The
		// toast is posted to the UI thread, and the resend runs on a new thread so this callback
		// does not block.
		if( disconnectedDuringError ) {
			Kryptos.logd(LOG_TAG, "Connection is restored: " + connection.hashCode());
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Toast.makeText(activity, R.string.error_the_network_connection_has_been_restored, Toast.LENGTH_LONG).show();
					} catch (Exception ex) {
						Kryptos.loge(LOG_TAG, "Error during showing error: " + ex.getMessage(), ex);
					}
				}
			});
			disconnectedDuringError = false;
			new Thread() {
				@Override
				public void run() {
					handleUnsentMessages();
				}
			}.start();
		}
	}

	/**
	 * Synchronized so that runs started by reconnection and by network changes take turns, and a
	 * later run reads only the messages an earlier run left unsent.
	 */
	private synchronized void handleUnsentMessages() {
		try {
			if( connection != null ) {
				Chat messageChat = null;
				// 150 checks with a 100 ms sleep after each give about 15 s to become
				// authenticated; after that nothing is sent.
				int retryCounter = 150;

				// Wait until the connection is authenticated, then resend all stored unsent messages
				do {
					if( connection.isConnected() && connection.isAuthenticated() ) {
						try {
							List<ChatMessage> messages = chatsHistory.getEncryptedNotSentMessages();
							for( ChatMessage message : messages ) {
								String contactID = message.getContactId();
								messageChat = chatManager.createChat(contactID);
								messageChat.sendMessage(message.getMessage());
								// Each message is marked sent and saved right after it goes out,
								// so a NotConnectedException partway leaves the rest for the next
								// run.
								message.setSendStatus(ChatMessage.SendStatus.Sent);
								chatsHistory.updateMessageStatusAndSendStatus(message);
							}
						} catch (SmackException.NotConnectedException e) {
							Kryptos.loge(LOG_TAG, "Sending message is failed", e);
						}
						// Leaves after one pass, even if sending failed.
						break;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignored) {

					}
				} while (--retryCounter > 0);
			}
		} catch( Exception ex ) {
			Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void connectionClosed() {
		// Only logs; a normal close sets no flag and shows no toast.
		if( connection != null ) {
			Kryptos.logd(LOG_TAG, "Connection is closed: " + connection.hashCode());
		}
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		// Skipped once disconnect() has cleared the field, so a deliberate disconnect shows no
		// network error.
		if( connection != null ) {
			Kryptos.loge(LOG_TAG, "Connection is closed with error: " + connection.hashCode(), e);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Toast.makeText(activity, R.string.error_the_network_has_not_been_detected, Toast.LENGTH_LONG).show();
					} catch (Exception ex) {
						Kryptos.loge(LOG_TAG, "Error during showing error: " + ex.getMessage(), ex);
					}
				}
			});
			disconnectedDuringError = true;
		}
	}

	@Override
	public void reconnectingIn(int i) {

	}

	@Override
	public void reconnectionFailed(Exception e) {

	}

	@Override
	public void reconnectionSuccessful() {

	}

	public void setStatus(String newStatus) {
		// Always sent as available presence, with newStatus as its text; NotConnectedException is
		// swallowed, so offline the status is dropped.
		Presence presence = new Presence(Presence.Type.available);
		presence.setStatus(newStatus);
		try {
			connection.sendStanza(presence);
		} catch (SmackException.NotConnectedException e) {

		}
	}

	public String getUserStatus(String username) {
		// Status text of the roster's presence for that user; it can be null.
		Presence presence = roster.getPresence(username);
		return presence.getStatus();
	}

	public String getOwnStatus() {
		// Looks up the user's own full address in the roster.
		String username = connection.getUser();
		Presence presence = roster.getPresence(username);
		return presence.getStatus();
	}

	public void setCurrentChatContactID(String currentChatContactID) {
		this.currentChatContactID = currentChatContactID;
	}

	public String getCurrentChatContactID() {
		return this.currentChatContactID;
	}

	@Override
	public void networkStateChanged(boolean isNetworkEnabled) {
		// Only a network that comes back starts a resend on a new thread; loss of network is left
		// to the connection callbacks.
		if( isNetworkEnabled ) {
			new Thread() {
				@Override
				public void run() {
					handleUnsentMessages();
				}
			}.start();
		}
	}
}
