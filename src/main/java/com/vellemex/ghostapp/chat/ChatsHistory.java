/*
 * Keeps a per-account chat history in SQLite, where message bodies stay encrypted on disk while
 * the copies handed to callers and listeners carry bodies decrypted through the client session.
 * Two concurrent maps cache, per contact, the latest message and the unread count. They are built
 * from the database at construction, after outdated rows are purged, and are then kept in step by
 * the add, remove and mark-read calls. A message with an auto-destruct period gets a destruct time
 * once it reaches a qualifying status, and one Timer is kept armed for the earliest known destruct
 * time. Its task purges due rows and arms the next one, and changes are announced to the
 * registered history listeners.
 */
package com.vellemex.ghostapp.chat;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vellemex.ghostapp.chat.ChatMessage.SendStatus;
import com.vellemex.ghostapp.chat.ChatMessage.Status;
import com.vellemex.ghostapp.chat.interfaces.HistoryListener;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.common.FileUtils;
import com.vellemex.ghostapp.common.Utils;
import com.vellemex.ghostapp.sdk.AttachmentMetaInfo;
import com.vellemex.ghostapp.sdk.ClientSession;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.Destroyable;

public class ChatsHistory implements Destroyable {
	
	/**
	 * Min difference between timestamps to check that destructTime is not 0 
	 */
	private static final long MIN_DATE_MILLIS = 24 * 60 * 60 * 1000; //one day
	
	private static final String LOG_TAG = ChatsHistory.class.getSimpleName();
	
	/**
	 * Used to open the database, reach preferences and locate the cache folders.
	 */
	private Application context = null;
	
	private DBHelper dbHelper = null;
	
	/**
	 * Per-contact unread counters. AtomicInteger lets counts change in place without replacing map
	 * entries, and decrementUnreadCount keeps each counter from going below zero.
	 */
	private ConcurrentMap<String, AtomicInteger> unreadMsgMap  = new ConcurrentHashMap<String, AtomicInteger>();
	
	/**
	 * CopyOnWriteArraySet lets listeners be added or removed while a notification loop iterates,
	 * and it ignores duplicate registrations.
	 */
	private Set<HistoryListener> historyListeners = new CopyOnWriteArraySet<HistoryListener>();
	
	/**
	 * Decrypts payloads. For outgoing messages the owner's id is passed as the peer instead of the
	 * message's contact id.
	 */
	private ClientSession clientSession = null;
	
	/**
	 * Owner account id. With its domain stripped it names the database file, and it is the peer id
	 * used to decrypt outgoing messages.
	 */
	private String contactId = null;
	
	/**
	 * Latest message per contact, with its body decrypted, served by getLastContactMessage. It is
	 * rebuilt from the database whenever outdated messages are purged.
	 */
	private ConcurrentMap<String, ChatMessage> lastMsgMap = new ConcurrentHashMap<String, ChatMessage>();

    /**
     * Guards timer and nextAutodestructTimer, which are replaced together both from caller threads
     * and from the timer's own thread.
     */
    Object timerLock = new Object();
    /**
     * A cancelled Timer cannot accept new tasks, so every reschedule cancels it and creates a new
     * one. As a result, at most one destruct task is pending at a time.
     */
    Timer timer = new Timer();
    /**
     * Due time of the pending task. Because it starts at construction time it is already in the
     * past, so the first qualifying message arms the timer.
     */
    Date nextAutodestructTimer = new Date(System.currentTimeMillis());
	
	/**
	 * The purge runs before the caches are built so they never hold rows already due for
	 * destruction. No listeners exist yet, so the purge notifies nobody.
	 */
	public ChatsHistory(final Application context, final ClientSession clientSession, final String contactId) {
		super();
		this.context = context;
		this.contactId = contactId;
        // The stripped name is appended to the database file name, so each account gets its own
        // file.
        String username = Utils.removeContactDomain(contactId);
	    this.dbHelper = new DBHelper(this.context, username);
	    this.clientSession = clientSession;
	    removeAllOutdatedMessages();
	    initializeInternalLists();
	}

	/**
	 * Builds both caches from the database. Every contact returned has at least one row, so get(0)
	 * on the one-row page finds a message.
	 */
	private void initializeInternalLists( ) {
		for(String contactId : dbHelper.getContactsWithHistorySet()) {
			final int messagesCount = dbHelper.getMessagesCountForContact(contactId);
			// Offset count-1 with limit count yields the final row in the query's row order. For
			// example, 5 rows give offset 4, and only one row remains after skipping 4.
			final ChatMessage msg = dbHelper.getMessagesForContact(contactId, messagesCount-1, messagesCount).get(0);
			decryptChatMessage(msg);
			this.lastMsgMap.put(contactId, msg);
			
			final int unreadCount = dbHelper.getUnreadMessagesCountForContact(contactId);
			this.unreadMsgMap.put(contactId, new AtomicInteger(unreadCount));
		}
	}
	
	/**
	 * Add a new message to the DB and notify the history listeners
	 * @param msg message with encrypted payload
	 */
	public void addMessage(final ChatMessage msg) {
		// A null or empty payload is dropped without storing anything or notifying listeners.
		String messageEncrypted = msg.getMessage();
		if (messageEncrypted == null || messageEncrypted.isEmpty()) {
			return;
		}
		
		AttachmentMetaInfo attachment = null;
		AttachmentMetaInfo thumbnail  = null;
		// If decryption throws, this default object remains in use. The message is still stored,
		// and its in-memory body and destruct seconds are later taken from this object.
		com.vellemex.ghostapp.sdk.ChatMessage messageDecrypted = new com.vellemex.ghostapp.sdk.ChatMessage();
		try {
			// Outgoing messages are decrypted with the owner's id as peer, incoming ones with the
			// sender's contact id.
			if (msg.isOutgoingMessage()) {	//decrypt message which sent by me
				messageDecrypted = clientSession.decryptChatMessage(messageEncrypted, contactId);
			}
			else {
				messageDecrypted = clientSession.decryptChatMessage(messageEncrypted, msg.getContactId());
			}

			// Must be set before setupAutodestruction reads it below.
			msg.setAutoDestructSeconds(messageDecrypted.autoDestructSeconds);
			// Decrypted attachment metadata wins. Otherwise any attachment already on the message
			// is kept, so its metadata can still be inserted into the attachments table.
			if (messageDecrypted.attachment != null) {
				msg.setAttachment(messageDecrypted.attachment);
				attachment = messageDecrypted.attachment;
			}
			else{
				if (msg.getAttachment() != null) {
					attachment = msg.getAttachment();
				}
			}
			
			if (messageDecrypted.thumbnail != null) {
				msg.setThumbnail(messageDecrypted.thumbnail);
				thumbnail = messageDecrypted.thumbnail;
			}
			else{
				if (msg.getThumbnail() != null) {
					thumbnail = msg.getThumbnail();
				}
			}

		} catch (GhostmailException e) {
			Kryptos.loge(LOG_TAG, e.getMessage());
		} catch (KryptosException ex) {
			Kryptos.loge(LOG_TAG, "Cannot decrypt message: " + ex.getMessage(), ex);
		}

        // Runs before the insert so that a destruct time computed now is written into the same
        // row.
        setupAutodestruction(msg);

		// The insert fails when the unique id column already holds this id, or when no database is
		// available. In that case no attachment rows, counters, cache entries or listeners are
		// touched.
		if (!dbHelper.insertMessage(msg)) {
			Kryptos.logd(LOG_TAG, "Message ID = "+msg.getId()+" is already exists in db. ");
			return;
		}
		else {
			// Attachment and thumbnail metadata rows are added only for a newly inserted message.
			if(msg.getAttachment() != null) {
				dbHelper.insertAttachment(attachment);
			}
			if(msg.getThumbnail() != null) {
				dbHelper.insertAttachment(thumbnail);
			}
		}
		//stored in DB encrypted, keep the decrypted body in memory
		msg.setMessage(messageDecrypted.body);
		msg.setAutoDestructSeconds(messageDecrypted.autoDestructSeconds);
        // Only messages arriving as Unread raise the contact's counter.
        if (msg.getStatus() == Status.Unread) {
		    incrementUnreadCount(msg.getContactId());
        }
       
		// The most recently added message replaces the cached last message without comparing
		// dates.
		lastMsgMap.put(msg.getContactId(), msg);
		
		// The message's own date, not the current time, is recorded as the last history update.
		ApplicationPreferences.getInstance(context).setLastChatHistoryUpdateDate(msg.getDate());
		
		for(HistoryListener listener : historyListeners) {
			listener.onHistoryChanged(this, msg);
		}
	}

    /**
     * Calculate autodestruction time and schedule the destruct timer
     * @param msg
     * @return true if the destruct time was set by this call
     */
    private boolean setupAutodestruction(final ChatMessage msg) {
        // The destruct time is set on the object here; the caller decides whether and how to
        // persist it.
        boolean isAutoDestructSetup = false;
        final int destructSeconds = msg.getAutoDestructSeconds();
        // A destruct time is due only with a positive period and one of three conditions: an
        // attachment that is downloaded or uploaded, a message without attachment that is Read, or
        // a send status of Forwarded. For example, a Read text message with 30 seconds qualifies,
        // while an Unread one does not.
        if (destructSeconds > 0 &&
            (
              (msg.getAttachment() != null &&
                 ( msg.getStatus() == Status.AttachDownloaded ||
                   msg.getStatus() == Status.AttachUploaded )) ||
              (msg.getAttachment() == null && msg.getStatus() == Status.Read) ||
              msg.getSendStatus() == SendStatus.Forwarded)
           )
        {
            // set destruct time only once
            if(msg.getDestructTime() == null) {
                // For example, 30 seconds gives now + 30,000 ms.
                Date destructTime = new Date(System.currentTimeMillis() + (destructSeconds * 1000));
                msg.setDestructTime(destructTime);
                isAutoDestructSetup = true;
            }

            // The timer is re-armed when its due time has already passed or when this message is
            // due sooner. For example, if the pending task is due at T+60s, a message due at T+30s
            // replaces it, while one due at T+90s leaves it in place.
            synchronized (timerLock) {
                if(nextAutodestructTimer.getTime() < System.currentTimeMillis() ||
                        msg.getDestructTime().getTime() < nextAutodestructTimer.getTime()) {
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new DestructChatMessageTask(), msg.getDestructTime());
                    nextAutodestructTimer = msg.getDestructTime();
                }
            }
        }
        // Returns true only when this call set the time, which lets getMessagesForContact decide
        // whether to write the row back.
        return isAutoDestructSetup;
    }

	/**
	 * The whole row is rewritten from the object, including its message text, so the caller's
	 * object decides which body gets stored.
	 */
	public void updateMessage(final ChatMessage msg) {
		Kryptos.logd(LOG_TAG, "Update message in history");

        // The destruct time is computed first so that the update saves it.
        setupAutodestruction(msg);
        dbHelper.updateMessage(msg);
		
		for(HistoryListener listener : historyListeners) {
			listener.onMessageChanged(this, msg);
		}
	}
	
	/**
	 * Deletes the row, the attachment and thumbnail metadata rows, and the cached files named by
	 * their uuids.
	 */
	public void removeMessage(final ChatMessage msg) {
		Kryptos.logd(LOG_TAG, "Remove message from history");
		dbHelper.deleteMessage(msg.getId());
		
		if (msg.getAttachment() != null) {
			dbHelper.deleteAttachment(msg.getAttachment().uuid);
			FileUtils.safeDeleteFile(new File(FileUtils.getCacheFolder(context), msg.getAttachment().uuid));
		}
		if (msg.getThumbnail() != null) {
			dbHelper.deleteAttachment(msg.getThumbnail().uuid);
			FileUtils.safeDeleteFile(new File(FileUtils.getCacheFolder(context), msg.getThumbnail().uuid));
		}
	
		// The counter drops only if the passed object still says Unread.
		if (msg.getStatus() == Status.Unread) {
			decrementUnreadCount(msg.getContactId());
		}
		
		// If the removed message was the cached last one, the new last row is reloaded and
		// decrypted. If no rows remain, the contact simply leaves the cache.
		ChatMessage lastMsg = lastMsgMap.get(msg.getContactId());
		if(lastMsg != null && lastMsg.getId().equals(msg.getId())) {
			lastMsgMap.remove(msg.getContactId());
			
			int count = dbHelper.getMessagesCountForContact(msg.getContactId());
			if (count > 0) {
				ChatMessage newLastMsg = dbHelper.getMessagesForContact(msg.getContactId(), count-1, count).get(0);
				decryptChatMessage(newLastMsg);
				lastMsgMap.put(msg.getContactId(), newLastMsg);
			}
		}
		
		// Each listener receives onMessageRemoved and then onHistoryChanged with a null message.
		for(HistoryListener listener : historyListeners) {
            listener.onMessageRemoved(this, msg);
			listener.onHistoryChanged(this, null);
		}
	}
	
	/**
	 * putIfAbsent followed by get makes entry creation race-free, so concurrent callers share the
	 * same counter.
	 */
	private void incrementUnreadCount(final String contactId) {
		unreadMsgMap.putIfAbsent(contactId, new AtomicInteger(0));
		unreadMsgMap.get(contactId).incrementAndGet();
	}
	
	/**
	 * The counter is floored at zero. For example, a counter at 0 decrements to -1 and is then
	 * reset to 0.
	 */
	private void decrementUnreadCount(final String contactId) {
		unreadMsgMap.putIfAbsent(contactId, new AtomicInteger(0));
		int unreadCount = unreadMsgMap.get(contactId).decrementAndGet();
		if (unreadCount < 0) {
			unreadMsgMap.get(contactId).set(0);
		}
	}

	public AttachmentMetaInfo getAttachment(final String attachmentUuid) {
		return dbHelper.getAttachment(attachmentUuid);
	}

	public void deleteAttachment(final String attachmentUuid) {
		dbHelper.deleteAttachment(attachmentUuid);
	}
	
	/**
	 * Returns rows whose send status is NotSent, with bodies left encrypted.
	 */
	public List<ChatMessage> getEncryptedNotSentMessages() {
		return dbHelper.getNotSentMessages();
	}

	/**
	 * Only the status, send status and destruct time columns are written. The object is then
	 * decrypted in place before listeners see it.
	 */
	public void updateMessageStatusAndSendStatus(final ChatMessage chatMessage) {
		setupAutodestruction(chatMessage);
		dbHelper.updateMessageStatusAndSendStatus(chatMessage);
		decryptChatMessage(chatMessage);
		for(HistoryListener listener : historyListeners) {
			listener.onHistoryChanged(this, chatMessage);
		}
	}
	
	public void addHistoryListener(final HistoryListener l) {
		historyListeners.add(l);
	}
	
	public void removeHistoryListener(final HistoryListener l) {
		historyListeners.remove(l);
	}
	
	/**
	 * A null id sums all counters. For example, counters {a: 2, b: 3} give 5, and an unknown id
	 * gives 0.
	 */
	public int getUnreadMsgCount(final String userId) {
		int totalUnread = 0;
		
		if (userId != null) {
			AtomicInteger i = unreadMsgMap.get(userId);
			totalUnread = (i == null) ? 0 : i.get();
		}
		else {
			for(AtomicInteger i : unreadMsgMap.values()) {
				totalUnread += i.get();
			}
		}
		return totalUnread; 
	}
	
	public int getUnreadMsgCount() {
		return getUnreadMsgCount(null);
	}

	/**
	 * Get count of messages with given contactId
	 */
	public int getMessagesCountForContact(String contactId) {
		if (contactId == null) {
			throw new NullPointerException("Contact ID cannot be null");
		}
		return dbHelper.getMessagesCountForContact(contactId);
	}
	
	/**
	 * Served from the cache only; returns null for a contact with no history.
	 */
	public ChatMessage getLastContactMessage(final String contactId) {
		return lastMsgMap.get(contactId);
	}

	/**
	 * Uses the row with the greatest date, and returns null when the table is empty.
	 */
	public Date getLastMessageDate() {
		ChatMessage lastMessage = dbHelper.getLastChatMessage();
		return lastMessage != null ? lastMessage.getDate(): null;
	}
	
	/**
	 * Returns a page of rows, decrypts each one, and assigns destruct times to messages that now
	 * qualify.
	 */
	public List<ChatMessage> getMessagesForContact(String contactId, int offset, int count) {
		if (contactId == null) {
			throw new NullPointerException("Contact ID cannot be null");
		}
		
		final List<ChatMessage> messages =  dbHelper.getMessagesForContact(contactId, offset, count);
		// Decryption runs first because it refreshes the auto-destruct seconds that
		// setupAutodestruction reads.
		for(ChatMessage msg : messages) {
			decryptChatMessage(msg);
            // Only the destruct time is stored: the message itself stays encrypted in the database.
            if(msg.getDestructTime() == null && setupAutodestruction(msg)) {
                dbHelper.updateMessageStatusAndSendStatus(msg);
            }
		}
		return messages;
	}
	
	/**
	 * Decrypt message payload in place
	 * @param msg
	 */
	private void decryptChatMessage(final ChatMessage msg) {
		// Unlike addMessage, this keeps an existing attachment or thumbnail when the payload
		// carries none.
		String messageEncrypted = msg.getMessage();
		if (messageEncrypted == null || messageEncrypted.isEmpty()) {
			return;
		}
	
		com.vellemex.ghostapp.sdk.ChatMessage messageDecrypted = new com.vellemex.ghostapp.sdk.ChatMessage();

		try {
			//decrypt message which sent by me
			if (msg.isOutgoingMessage()) {
				messageDecrypted = clientSession.decryptChatMessage(messageEncrypted, contactId);
			}else {
				messageDecrypted = clientSession.decryptChatMessage(messageEncrypted, msg.getContactId());
			}
										
			// Reached only after a successful decryption. On failure the message keeps its
			// encrypted text and its previous destruct seconds.
			msg.setMessage(messageDecrypted.body);	
			msg.setAutoDestructSeconds(messageDecrypted.autoDestructSeconds);
			if (messageDecrypted.attachment != null) {
				msg.setAttachment(messageDecrypted.attachment);
			}
			if (messageDecrypted.thumbnail != null) {
				msg.setThumbnail(messageDecrypted.thumbnail);
			}
		} catch (GhostmailException e) {
			Kryptos.loge(LOG_TAG, e.getMessage());
		} catch (KryptosException e) {
			Kryptos.loge(LOG_TAG, "Cannot decrypt message");
		}
	}
	
	/**
	 * The database switches only Unread rows to Read, and the counter is forced to zero. These
	 * messages get destruct times later, when getMessagesForContact loads them.
	 */
	public void markAllMessagesAsRead(final String contactId) {
		dbHelper.markAllMessagesAsRead(contactId);
		unreadMsgMap.putIfAbsent(contactId, new AtomicInteger(0));
		unreadMsgMap.get(contactId).set(0);
		
		for(HistoryListener listener : historyListeners) {
			listener.onAllMessagesMarkedAsRead(this, contactId);
		}
	}
	
	/**
	 * Closes the database helper.
	 */
	@Override
	public void destroy() {
		dbHelper.close();		
	}

	/**
	 * Returns false in every case; destroy sets no flag.
	 */
	@Override
	public boolean isDestroyed() {
		return false;
	}

	/**
	 * Pages through the contact's messages that have an attachment uuid, removing their metadata
	 * rows and cached files and notifying listeners per message. After that, the unsent folder and
	 * all of the contact's rows are deleted.
	 */
	public void removeAllMessages(final String contactId) {
		Kryptos.logd(LOG_TAG, "Remove all messages from history for one of the recipient");
		lastMsgMap.remove(contactId);
		
		final int pageCount = 100;
		long offset = 0;
		List<ChatMessage> list;
		// Offset paging is stable because history rows are not deleted until after the loop. For
		// example, 250 matching rows are read as pages of 100, 100 and 50, and then an empty page
		// ends the loop.
		while(!(list =dbHelper.getMessagesWithAttachmentForContact(contactId, offset, pageCount)).isEmpty()) {
			for (ChatMessage msg : list) {
				
				if (msg.getAttachment() != null) {
					dbHelper.deleteAttachment(msg.getAttachment().uuid);
					FileUtils.safeDeleteFile(new File(FileUtils.getCacheFolder(context), msg.getAttachment().uuid));
				}
				if (msg.getThumbnail() != null) {
					dbHelper.deleteAttachment(msg.getThumbnail().uuid);
					FileUtils.safeDeleteFile(new File(FileUtils.getCacheFolder(context), msg.getThumbnail().uuid));
				}
				// Messages without attachments get no per-message callback; onAllMessagesRemoved
				// at the end covers them.
				for(HistoryListener listener : historyListeners) {
					listener.onMessageRemoved(this, msg);
				}
			}
			offset += list.size();
		}

		// Throwable is caught so that a failed folder removal cannot stop the row deletion below.
		try {
			// Remove all unsent files of attachment as well
			FileUtils.deleteDirectoryRecursively(FileUtils.getUnsentCacheFolder(context, contactId), null);
		} catch (Throwable e) {
			Kryptos.logw(LOG_TAG, "Cannot remove folder: " + e.getMessage(), e);
		}
		
		dbHelper.removeAllMessages(contactId);
		// Replaces the counter object with a fresh zero instead of resetting the old one.
		unreadMsgMap.put(contactId, new AtomicInteger(0));
	
		// The current time is recorded because the removal has no message date to use.
		ApplicationPreferences.getInstance(context).setLastChatHistoryUpdateDate(new Date(System.currentTimeMillis()));
		
		for(HistoryListener listener : historyListeners) {
			listener.onAllMessagesRemoved(this, contactId);
		}
	}
	
	public void removeAllOutdatedMessages() {
		Kryptos.logd(LOG_TAG, "Remove all outdated messages from history");
		
		final int pageCount = 100;
		long offset = 0;
		List<ChatMessage> list;
		// Captured once so that paging and the final delete use the same cutoff. Rows that become
		// due during the loop wait for the next purge.
		long currentTime = System.currentTimeMillis();
		// Selects rows with a non-zero destruct time at or before the cutoff. For example, with
		// cutoff 1,000,000, a row at 999,000 matches and a row at 0 does not.
		while(!(list = dbHelper.getOutdatedMessages(currentTime, offset, pageCount)).isEmpty()) {
			for (ChatMessage msg : list) {
				if (msg.getAttachment() != null) {
					dbHelper.deleteAttachment(msg.getAttachment().uuid);
					FileUtils.safeDeleteFile(new File(FileUtils.getCacheFolder(context), msg.getAttachment().uuid));
				}
				if (msg.getThumbnail() != null) {
					dbHelper.deleteAttachment(msg.getThumbnail().uuid);
					FileUtils.safeDeleteFile(new File(FileUtils.getCacheFolder(context), msg.getThumbnail().uuid));
				}
				for(HistoryListener listener : historyListeners) {
					listener.onMessageRemoved(this, msg);
				}
			}
			
			offset += list.size();
		}
		// The rows go once every page has been read, so the files of each message are removed.
		if (offset > 0) {
			// Runs only if at least one outdated row was found.
			dbHelper.removeAllOutdatedMessages(currentTime);
			// Reinitialize chat list
			lastMsgMap.clear();
			// Rebuilds the last-message cache with the same count-1 offset read as
			// initializeInternalLists.
			for(String contactId : dbHelper.getContactsWithHistorySet()) {
				final int messagesCount = dbHelper.getMessagesCountForContact(contactId);
				final ChatMessage msg = dbHelper.getMessagesForContact(contactId, messagesCount-1, messagesCount).get(0);
				decryptChatMessage(msg);
				lastMsgMap.put(contactId, msg);
			}

			// Listeners hear about the purge only when something was removed.
			for(HistoryListener listener : historyListeners) {
				listener.onRecentMessagesChanged(this);
			}
		}
	}
	
	public long getMessagesCount() {
		return dbHelper.getMessagesCount();
	}
	
	public Set<String> getContactsWithHistorySet() {
		return dbHelper.getContactsWithHistorySet();
	}
	
	public List<ChatMessage> getMessagesInRange(final Date startDate, final Date endDate) {
		return dbHelper.getMessagesInRange(startDate, endDate);
	}

	/**
	 * Runs on the Timer's thread: it purges due rows, then arms a new timer for the earliest
	 * remaining destruct time.
	 */
	class DestructChatMessageTask extends TimerTask {
        @Override
        public void run() {
            ChatsHistory.this.removeAllOutdatedMessages();
            synchronized (timerLock) {
                // Picks the row with the smallest non-zero destruct time. If none exists, no task
                // stays pending, and the past nextAutodestructTimer lets the next qualifying
                // message re-arm the timer.
                ChatMessage nextDestructMsg = ChatsHistory.this.dbHelper.getFirstDestructMessage();
			    if(nextDestructMsg != null) {
				    // Calling cancel from inside a running task lets this task finish while
				    // discarding the old Timer.
				    ChatsHistory.this.timer.cancel();
				    ChatsHistory.this.timer = new Timer();
				    ChatsHistory.this.timer.schedule(new DestructChatMessageTask(), nextDestructMsg.getDestructTime());
				    ChatsHistory.this.nextAutodestructTimer = nextDestructMsg.getDestructTime();
			    }
            }
        }
    }

	/**
	 * Class to manage DB (SQLite)
	 */
	private class DBHelper extends SQLiteOpenHelper {
		
		/**
		 * Bumping this triggers onUpgrade on existing files; each new step belongs there as well
		 * as in the create methods.
		 */
		public static final int DATABASE_VERSION = 5;

		/** Global tables data **/
		private static final String DB_NAME           = "chat.history.db";
		
		/**
		 * History rows reference attachment metadata by uuid; the attachments table stores that
		 * uuid in its own id column.
		 */
		private static final String HISTORY_TABLE     = "chatHistory";
		private static final String ATTACHMENT_TABLE  = "attachments";
		
		/**
		 * Autoincrement row key, always at cursor index 0, which the positional readers skip.
		 */
		private static final String _ID  = "_id";
		/**
		 * Unique message id. Its unique constraint is what makes a duplicate insert fail in
		 * insertMessage.
		 */
		private static final String ID  = "id";
		private static final String CONTACT_ID = "contactId";
		private static final String IS_OUTGOING = "isOutgoing";
		private static final String MESSAGE = "message";
		private static final String DATE = "date";
		private static final String STATUS = "status";
		private static final String SEND_STATUS = "sendStatus";
		// The time in millis, when messages should be auto destroyed in chat history 
		private static final String DESTRUCT_TIME = "destructTime";
		private static final String AUTO_DESTRUCT_SECONDS = "autoDestructSeconds";
		
		/**
		 * These hold an attachment uuid and an absolute file path, and likewise for the thumbnail.
		 */
		private static final String ATTACHMENT_UUID       = "attachmentUUID";
		private static final String ATTACHMENT_FILE       = "attachmentFile";
		private static final String THUMBNAIL_UUID        = "thumbnailUUID";
		private static final String THUMBNAIL_FILE        = "thumbnailFile";
		
		private static final String NAME  = "name";
		private static final String MIME_TYPE  = "mimeType";
		private static final String SIZE  = "size";
		
		/**
		 * Raw bytes stored as BLOBs and read back with getBlob.
		 */
		private static final String HMAC_SIGNATURE  = "hmacSignature";
		private static final String ENCRYPTION_KEY  = "encryptionKey";

		/**
		 * The file name is the constant with the username appended, so "user1" gives
		 * "chat.history.dbuser1".
		 */
		DBHelper(final Context appContext, final String username) {
			super(appContext, DB_NAME + username, null, DATABASE_VERSION);
		}

		/**
		 * Fresh files get the full current schema directly, and onUpgrade does not run for them.
		 */
		@Override
		public void onCreate(final SQLiteDatabase db) {
			createChatHistoryTable(db);
			createAttachmentTable(db);
		}
		
		/**
		 * getMessageFromCursor reads columns by position, so it relies on this column order after
		 * _id.
		 */
		private void createChatHistoryTable(final SQLiteDatabase db) {
			StringBuilder sb = new StringBuilder();
			sb.append("create table ").append(HISTORY_TABLE).append(" (");
			sb.append(_ID).append(" integer primary key autoincrement, ");
			sb.append(ID).append(" text unique, ");
			sb.append(CONTACT_ID).append(" text, ");
			sb.append(IS_OUTGOING).append(" integer, ");
			sb.append(MESSAGE).append(" text, ");
			sb.append(DATE).append(" integer, ");
			sb.append(STATUS).append(" integer, ");
			sb.append(SEND_STATUS).append(" integer, ");
			sb.append(DESTRUCT_TIME).append(" integer, ");
			sb.append(AUTO_DESTRUCT_SECONDS).append(" integer, ");
			sb.append(ATTACHMENT_UUID ).append(" text,");
			sb.append(ATTACHMENT_FILE ).append(" text,");
			sb.append(THUMBNAIL_UUID  ).append(" text,");
			sb.append(THUMBNAIL_FILE  ).append(" text"); //last column, no comma
			
			sb.append(")");
			
			db.execSQL(sb.toString());
			// Indexes contactId, which most per-contact queries filter on.
			db.execSQL("CREATE INDEX IF NOT EXISTS idxContact ON chatHistory ("+CONTACT_ID+")");
		}
		
		/**
		 * The id column holds the attachment uuid, which is unique, so the same uuid cannot be
		 * inserted twice.
		 */
		private void createAttachmentTable(final SQLiteDatabase db) {
			StringBuilder sb = new StringBuilder();
			sb.append("create table ").append(ATTACHMENT_TABLE).append(" (");
			sb.append(_ID).append(" integer primary key autoincrement, ");
			sb.append(ID).append(" text unique, ");
			sb.append(NAME).append(" text, ");
			sb.append(MIME_TYPE).append(" text, ");
			sb.append(SIZE).append(" integer, ");
			sb.append(HMAC_SIGNATURE).append(" BLOB, ");
			sb.append(ENCRYPTION_KEY).append(" BLOB ");
			sb.append(")");
			
			db.execSQL(sb.toString());
		}
			

		/**
		 * Each step runs for every older version below its threshold, so the steps stack up. For
		 * example, a file at version 3 gets the <4 and <5 steps, and a file at version 1 gets all
		 * four in order.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(oldVersion < 2) {
				//Migrate database from previous version
				String alter = "ALTER TABLE " + HISTORY_TABLE + " ADD COLUMN " + AUTO_DESTRUCT_SECONDS + " INTEGER DEFAULT 0";
				db.execSQL(alter);
			}

			if(oldVersion < 3) {
				//Migrate database from previous version
				String alter = "ALTER TABLE " + HISTORY_TABLE + " ADD COLUMN " + ATTACHMENT_UUID + " TEXT";
				db.execSQL(alter);
				
				// The attachments table appears together with the uuid column that points into it.
				createAttachmentTable(db);
			}

			if(oldVersion < 4) {
				//Migrate database from previous version
				String alter = "ALTER TABLE " + HISTORY_TABLE + " ADD COLUMN " + ATTACHMENT_FILE + " TEXT";
				db.execSQL(alter);
			}

			if(oldVersion < 5) {
				//Migrate database from previous version
				String alterThumbUUID = "ALTER TABLE " + HISTORY_TABLE + " ADD COLUMN " + THUMBNAIL_UUID + " TEXT";
				db.execSQL(alterThumbUUID);

				String alterThumbFile = "ALTER TABLE " + HISTORY_TABLE + " ADD COLUMN " + THUMBNAIL_FILE + " TEXT";
				db.execSQL(alterThumbFile);
			}
		}
		
		/**
		 * Returns false when no database is open or the insert returns -1, as it does for a
		 * duplicate id.
		 */
		public boolean insertMessage(final ChatMessage msg) {
			boolean inserted = false;
			SQLiteDatabase db = getWritableDatabase();
			if (db != null) {
				ContentValues row  = getContentValuesFromMessage(msg);
				if(db.insert(HISTORY_TABLE, null, row)!=-1){ 
					inserted = true;
				}
			}
			return inserted;
		}
		
		/**
		 * Matches the row by message id; if no row matches, nothing changes.
		 */
		public void updateMessage(final ChatMessage msg) {
			SQLiteDatabase db = getWritableDatabase();
			if (db != null) {
				ContentValues row  = getContentValuesFromMessage(msg);
				db.update(HISTORY_TABLE, row, "id = ?", new String[]{msg.getId()});
			}
		}
		
		/**
		 * The insert result is ignored, so a repeated uuid fails on the unique column without any
		 * report.
		 */
		public void insertAttachment(final AttachmentMetaInfo att) {
			SQLiteDatabase db = getWritableDatabase();
			if (db != null) {
				ContentValues row = getContentValuesFromAttachment(att);
				db.insert(ATTACHMENT_TABLE, null, row);
			}
		}
		
		/**
		 * Booleans are stored as 1 or 0 and a null destruct time as 0. Null attachment fields are
		 * left out, so inserts store NULL and updates leave the existing column values untouched.
		 */
		public ContentValues getContentValuesFromMessage(final ChatMessage msg) {
			ContentValues row = new ContentValues();
			row.put(ID, msg.getId());
			row.put(CONTACT_ID, msg.getContactId());
			row.put(IS_OUTGOING, msg.isOutgoingMessage());
			row.put(MESSAGE, msg.getMessage());
			row.put(DATE, msg.getDate().getTime());
			row.put(STATUS, msg.getStatus().getValue());
			row.put(SEND_STATUS, msg.getSendStatus().getValue());
			row.put(DESTRUCT_TIME, msg.getDestructTime() == null ? 0 : msg.getDestructTime().getTime());
			row.put(AUTO_DESTRUCT_SECONDS, msg.getAutoDestructSeconds());
			if (msg.getAttachment() != null) {
				row.put(ATTACHMENT_UUID, msg.getAttachment().uuid);
			}
			if (msg.getAttachmentFile() != null) {
				row.put(ATTACHMENT_FILE, msg.getAttachmentFile().getAbsolutePath());
			}
			if (msg.getThumbnail() != null) {
				row.put(THUMBNAIL_UUID, msg.getThumbnail().uuid);
			}
			if (msg.getThumbnailFile() != null) {
				row.put(THUMBNAIL_FILE, msg.getThumbnailFile().getAbsolutePath());
			}
			return row;
		}
		
		public ContentValues getContentValuesFromAttachment(final AttachmentMetaInfo attachment) {
			ContentValues row = new ContentValues();

			row.put(ID, attachment.uuid);
			row.put(NAME, attachment.name);
			row.put(MIME_TYPE, attachment.mimeType);
			row.put(SIZE, attachment.size);
			row.put(HMAC_SIGNATURE, attachment.hmacSignature);
			row.put(ENCRYPTION_KEY, attachment.encryptionKey);

			return row;
		}
		
		/**
		 * The database is closed after the delete; the helper opens it again on the next get call.
		 */
		public void deleteMessage(final String id) {
			SQLiteDatabase db = getWritableDatabase();
			if (db != null) {
				db.delete(HISTORY_TABLE, ID+" = ?", new String[]{ id });
				db.close();
			}
		}
		
		public void deleteAttachment(final String id) {
			SQLiteDatabase db = getWritableDatabase();
			if (db != null) {
				db.delete(ATTACHMENT_TABLE, ID + " = ?", new String[]{ id });
				db.close();
			}
		}
		
		/**
		 * Only rows that are still Unread change. The Unread value is concatenated into the SQL as
		 * an integer, while the contact id is bound as an argument.
		 */
		public void markAllMessagesAsRead(final String contactId) {
			SQLiteDatabase db = getReadableDatabase();
			
			if (db != null) {
				ContentValues row = new ContentValues();
				row.put(STATUS, Status.Read.getValue());
				
				db.update(HISTORY_TABLE, row, CONTACT_ID+" = ? AND " + STATUS +" = " + Status.Unread.getValue(), new String[]{ contactId });
			}
		}
		
		/**
		 * Writes only these three columns, leaving the body and attachment columns as they are.
		 */
		public void updateMessageStatusAndSendStatus(final ChatMessage chatMessage) {
			SQLiteDatabase db = getReadableDatabase();
			
			if (db != null) {
				ContentValues row = new ContentValues();
				row.put(SEND_STATUS, chatMessage.getSendStatus().getValue());
				row.put(STATUS, chatMessage.getStatus().getValue());
				row.put(DESTRUCT_TIME, chatMessage.getDestructTime() == null ? 0 : chatMessage.getDestructTime().getTime());
				
				db.update(HISTORY_TABLE, row, ID+" = ?", new String[]{ chatMessage.getId() });
			}
		}
		
		/**
		 * Returns -1 when no database could be opened.
		 */
		public int getMessagesCountForContact(final String contactId) {
			SQLiteDatabase db = getReadableDatabase();
			return db == null ? -1 : (int)DatabaseUtils.queryNumEntries(db, HISTORY_TABLE, CONTACT_ID+" = ?", new String[]{ contactId });
		}

		/**
		 * The start is exclusive and the end inclusive. For example, start 1000 and end 2000
		 * include a row at 2000 but not one at 1000.
		 */
		public List<ChatMessage> getMessagesInRange(final Date startDate, final Date endDate) {
			SQLiteDatabase db = getReadableDatabase();
			
			List<ChatMessage> result = null;
			if (db != null) {
				Cursor cur = db.query(HISTORY_TABLE, null, DATE+" > ? AND " + DATE +" <= ?",
						new String[]{ String.valueOf(startDate.getTime()), String.valueOf(endDate.getTime())}, null, null, null, null);
				result = new ArrayList<ChatMessage>(cur.getCount());
				while (cur.moveToNext()) {
					result.add(getMessageFromCursor(cur));
				}
				cur.close();
			}
			return result;
		}

		
		public int getUnreadMessagesCountForContact(final String contact) {
			SQLiteDatabase db = getReadableDatabase();
			return db == null ? -1 : (int)DatabaseUtils.queryNumEntries(db, HISTORY_TABLE, CONTACT_ID+" = ? AND " + STATUS + " = ?", 
					new String[]{ contact, String.valueOf(Status.Unread.getValue()) });
		}
		
		/**
		 * Uses SQLite's "offset,count" limit form. For example, offset 4 with count 5 gives "4,5",
		 * which skips 4 rows and returns up to 5.
		 */
		public List<ChatMessage> getMessagesForContact(final String contactId, final long offset, final int count) {
			SQLiteDatabase db = getReadableDatabase();
			
			List<ChatMessage> result = null;
			if (db != null) {
				Cursor cur = db.query(HISTORY_TABLE, null, CONTACT_ID+" = ?", new String[]{contactId}, null, null, null, offset+","+count);
				result = new ArrayList<ChatMessage>(cur.getCount());
				while (cur.moveToNext()) {
					result.add(getMessageFromCursor(cur));
				}
				cur.close();
			}
			return result;
		}
		
		/**
		 * Matches only rows whose attachment uuid is neither NULL nor an empty string.
		 */
		public List<ChatMessage> getMessagesWithAttachmentForContact(final String contactId, final long offset, final int count) {
			SQLiteDatabase db = getReadableDatabase();
			
			List<ChatMessage> result = null;
			if (db != null) {
				Cursor cur = db.query(HISTORY_TABLE, null, CONTACT_ID+" = ? AND " + ATTACHMENT_UUID + " IS NOT NULL AND " + ATTACHMENT_UUID + " != \"\"", new String[]{contactId}, null, null, null, offset+","+count);
				result = new ArrayList<ChatMessage>(cur.getCount());
				while (cur.moveToNext()) {
					result.add(getMessageFromCursor(cur));
				}
				cur.close();
			}
			return result;
		}

		/**
		 * Filters on the NotSent send status value.
		 */
		public List<ChatMessage> getNotSentMessages() {
			SQLiteDatabase db = getReadableDatabase();
			
			List<ChatMessage> result = null;
			if (db != null) {
				Cursor cur = db.query(HISTORY_TABLE, null, SEND_STATUS+" = ?", new String[]{String.valueOf(SendStatus.NotSent.getValue())}, null, null, null);
				result = new ArrayList<ChatMessage>(cur.getCount());
				while (cur.moveToNext()) {
					result.add(getMessageFromCursor(cur));
				}
				cur.close();
			}
			return result;
		}

		/**
		 * Returns the first matching row, or null when the uuid is unknown.
		 */
		public AttachmentMetaInfo getAttachment(String id) {
			SQLiteDatabase db = getReadableDatabase();
			AttachmentMetaInfo result = null;
			if (db != null) {
				Cursor cur = db.rawQuery("select * from " + ATTACHMENT_TABLE + " where " + ID + " = ?", new String[]{id});
				if(cur.moveToNext()) {
					result = getAttachmentFromCursor(cur);
				}
				cur.close();
			}
			return result;
		}
		
		/**
		 * A query with null columns returns every column in table order. Index 0 is _id, so i runs
		 * from 1 through 13 in schema order.
		 */
		public ChatMessage getMessageFromCursor(final Cursor c) {
			ContentValues row = new ContentValues();
			int i=1;
			row.put(ID, c.getString(i++));
			row.put(CONTACT_ID, c.getString(i++));
			row.put(IS_OUTGOING, c.getInt(i++));
			row.put(MESSAGE, c.getString(i++));
			row.put(DATE, c.getLong(i++));
			row.put(STATUS, c.getInt(i++));
			row.put(SEND_STATUS, c.getInt(i++));
			row.put(DESTRUCT_TIME, c.getLong(i++));
			row.put(AUTO_DESTRUCT_SECONDS, c.getInt(i++));
			row.put(ATTACHMENT_UUID, c.getString(i++));
			row.put(ATTACHMENT_FILE, c.getString(i++));
			row.put(THUMBNAIL_UUID, c.getString(i++));
			row.put(THUMBNAIL_FILE, c.getString(i++));
			
			return getMessageFromContentValue(row);
		}

		/**
		 * Same positional scheme: indexes 1 through 6 follow the attachments table's columns.
		 */
		public AttachmentMetaInfo getAttachmentFromCursor(Cursor c) {
			ContentValues row = new ContentValues();
			int i=1;
			row.put(ID, c.getString(i++));
			row.put(NAME, c.getString(i++));
			row.put(MIME_TYPE, c.getString(i++));
			row.put(SIZE, c.getLong(i++));
			row.put(HMAC_SIGNATURE, c.getBlob(i++));
			row.put(ENCRYPTION_KEY, c.getBlob(i++));
			return getAttachmentFromContentValue(row);
		}
		
		/**
		 * Stored integers become enums by position in values(), so each stored value must equal
		 * that constant's ordinal.
		 */
		public ChatMessage getMessageFromContentValue(final ContentValues row) {
			ChatMessage msg = new ChatMessage();

			msg.setId(row.getAsString(ID));
			msg.setContactId(row.getAsString(CONTACT_ID));
			msg.setIsOutgoingMessage(row.getAsBoolean(IS_OUTGOING));
			msg.setMessage(row.getAsString(MESSAGE));
			msg.setDate(new Date(row.getAsLong(DATE)));
			msg.setStatus(ChatMessage.Status.values()[row.getAsInteger(STATUS)] );
			msg.setSendStatus(ChatMessage.SendStatus.values()[row.getAsInteger(SEND_STATUS)] );
			// Values at or below MIN_DATE_MILLIS, including the 0 written for "unset", leave the
			// destruct time null.
			long destructTime = row.getAsLong(DESTRUCT_TIME);
			if(destructTime > MIN_DATE_MILLIS) {
				msg.setDestructTime(new Date(destructTime));
			}
			msg.setAutoDestructSeconds(row.getAsInteger(AUTO_DESTRUCT_SECONDS));
			final String uuidAttachment = row.getAsString(ATTACHMENT_UUID);
			AttachmentMetaInfo attachment = null;
			// Each uuid triggers another query. A uuid with no metadata row yields a null
			// attachment.
			if (uuidAttachment != null && !uuidAttachment.isEmpty()) {
				attachment = getAttachment(uuidAttachment);
			}
			msg.setAttachment(attachment);
			
			final String uuidThumbnail = row.getAsString(THUMBNAIL_UUID);
			AttachmentMetaInfo thumbnail = null;
			if (uuidThumbnail != null && !uuidThumbnail.isEmpty()) {
				thumbnail = getAttachment(uuidThumbnail);
			}
			msg.setThumbnail(thumbnail);
			
			final String attachmentFile = row.getAsString(ATTACHMENT_FILE);
			// The attachment path is passed as a String, while the thumbnail path is wrapped in a
			// File.
			if(attachmentFile != null) {
				msg.setAttachmentFile(attachmentFile);
			}
			
			final String thumbnailFile = row.getAsString(THUMBNAIL_FILE);
			if(thumbnailFile != null) {
				msg.setThumbnailFile(new File(thumbnailFile));
			}
			
			return msg;
		}
		/**
		 * updateAttachmentType runs last, after every field it may read has been filled.
		 */
		public AttachmentMetaInfo getAttachmentFromContentValue(final ContentValues row) {
			AttachmentMetaInfo item = new AttachmentMetaInfo();
			item.uuid = row.getAsString(ID);
			item.name = row.getAsString(NAME);
			item.mimeType = row.getAsString(MIME_TYPE);
			item.size = row.getAsLong(SIZE);
			item.hmacSignature = row.getAsByteArray(HMAC_SIGNATURE);
			item.encryptionKey = row.getAsByteArray(ENCRYPTION_KEY);
			item.updateAttachmentType();
			return item;
		}

		/**
		 * Counts every row across all contacts, or returns -1 without a database.
		 */
		public long getMessagesCount() {
			SQLiteDatabase db = getReadableDatabase();
			return db == null ? -1 : DatabaseUtils.queryNumEntries(db, HISTORY_TABLE, null, null);
		}

		/**
		 * The distinct flag, the first argument, returns each contact id once.
		 */
		public Set<String> getContactsWithHistorySet() {
			SQLiteDatabase db = getReadableDatabase();
			
			Set<String> result = null;
			if (db != null) {
				final Cursor cur = db.query(true, HISTORY_TABLE, new String[]{CONTACT_ID}, null, null, null, null, null, null);
				result = new HashSet<String>();
				while (cur.moveToNext()) {
					result.add(cur.getString(0));
				}
				cur.close();
			}
			return result;
		}
	
		public void removeAllMessages(final String contactId) {
			SQLiteDatabase db = getWritableDatabase();
			if(db != null) {
				db.delete(HISTORY_TABLE, CONTACT_ID + " = ?", new String[]{contactId});
			}
		}

		/**
		 * Uses the same predicate as getOutdatedMessages, so rows with a destruct time of 0
		 * survive.
		 */
		public void removeAllOutdatedMessages(final long currentTime) {
			SQLiteDatabase db = getWritableDatabase();
			if(db != null) {
				db.delete(HISTORY_TABLE, DESTRUCT_TIME + " <= ? AND " + DESTRUCT_TIME + " != 0", new String[]{String.valueOf(currentTime)});
			}
		}
		
		public List<ChatMessage> getOutdatedMessages(final long currentTime, final long offset, final int count) {
			SQLiteDatabase db = getReadableDatabase();
			
			List<ChatMessage> result = null;
			if(db != null) {
				Cursor cur = db.query(HISTORY_TABLE, null, DESTRUCT_TIME + " <= ? AND " + DESTRUCT_TIME + " != 0", new String[]{String.valueOf(currentTime)}, null, null, null, offset+","+count);
				result = new ArrayList<ChatMessage>(cur.getCount());
				while(cur.moveToNext()) {
					result.add(getMessageFromCursor(cur));
				}
				cur.close();
			}
			return result;
		}

        /**
         * Sorts ascending by destruct time and keeps one row, skipping the 0 that means unset.
         */
        public ChatMessage getFirstDestructMessage() {
            SQLiteDatabase db = getWritableDatabase();

            ChatMessage result = null;
            if(db != null) {
                Cursor cur = db.query(HISTORY_TABLE, null, DESTRUCT_TIME + " != 0", null, null, null, DESTRUCT_TIME, "1");
                if(cur.moveToNext()){
                result = getMessageFromCursor(cur);
                }
                cur.close();
            }
            return result;
        }

        /**
         * Selects rows whose date equals the maximum. When several tie, the cursor's first row is
         * used.
         */
        public ChatMessage getLastChatMessage() {
			SQLiteDatabase db = getWritableDatabase();
            
			ChatMessage result = null;
            if(db != null) {
                Cursor cur = db.query(HISTORY_TABLE, new String[]{"*"},"date = (SELECT MAX(date) FROM " + HISTORY_TABLE + ")", null, null, null, null);
                if(cur.moveToNext()) {
                    result = getMessageFromCursor(cur);
                }
				cur.close();
            }
            return result;
		}
	}

}
