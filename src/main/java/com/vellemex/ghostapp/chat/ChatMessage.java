/*
 * Holds one chat message: its text, contact, time, read and send states, self-destruct settings,
 * and optional attachment and thumbnail metadata with their local files. Instances are built from
 * scratch, from a Smack Message stanza, or as a copy of another message. Each of these starts from
 * the no-argument constructor's random id and current time.
 */
package com.vellemex.ghostapp.chat;

import android.content.Context;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.Utils;
import com.vellemex.ghostapp.sdk.AttachmentMetaInfo;
import com.vellemex.ghostapp.sdk.Kryptos;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.jivesoftware.smack.packet.Message;

public class ChatMessage {
	
	private static final String LOG_TAG = ChatMessage.class.getSimpleName();

	public enum Status {
		/**
		 * getValue gives each constant an explicitly assigned number, stored apart from the
		 * constant's name.
		 */
		Read(0), Unread(1), AttachDownloading(2), AttachUploading(3), AttachDownloaded(4), AttachUploaded(5), AttachLoadingError(6), AttachLoadingCancel(7), RequireUploading(8), Destructed(9);
		private final int value; 
		private Status(int value) {			
			this.value = value;
		};
		public int getValue() {
			return value;
		};
	};
	
	public enum SendStatus {
		Sent(0), NotSent(1), ToRemove(2), Forwarded(3);
		private final int value; 
		private SendStatus(int value) {			
			this.value = value;
		};
		public int getValue() {
			return value;
		};
	};
	
	private String id;		// Default: random UUID
	private boolean isOutgoingMessage;
	private String message;
	private String contactId;
	private Date dateTime;
	private Date destructTime;
	
	private AttachmentMetaInfo attachment = null;
	private AttachmentMetaInfo thumbnail = null;
	private File attachmentFile = null;
	private File thumbnailFile = null;
	
	private int autoDestructSeconds = 0;
	
	private Status status = Status.Unread;
	private SendStatus sendStatus = SendStatus.NotSent;

	public ChatMessage(){
		setId(UUID.randomUUID().toString());
		setDate(new Date());        // set current date
	}

	/**
	 * Builds from a Smack stanza. The stanza id replaces the random id unless it is null. Outgoing
	 * messages take the recipient as contact; incoming ones take the sender and are marked Sent.
	 */
	public ChatMessage(Message aMessage, boolean isOutgoingMessage) {
		this();

		// Logged before the stanza fields are applied, so it shows the random id and the default
		// states.
		Kryptos.logd(LOG_TAG, "New chat message. " + this.toString());
		
		setId(aMessage.getStanzaId());
		setIsOutgoingMessage(isOutgoingMessage);
		setMessage(aMessage.getBody());
		if (isOutgoingMessage) {
			setContactId(aMessage.getTo());
		}
		else {
			setContactId(aMessage.getFrom());
			setSendStatus(SendStatus.Sent);
		}
		
		setDestructTime(null);
	}
		
	/**
	 * Copies content, states and attachment into a message with a new id and the current time.
	 * Thumbnail, thumbnail file and destruct time are not carried over.
	 */
	public ChatMessage(ChatMessage aMessage) {
		this();
		
		Kryptos.logd(LOG_TAG, "New chat message. " + this.toString());
		
        setIsOutgoingMessage(aMessage.isOutgoingMessage);
        setMessage(aMessage.message);
        setContactId(aMessage.contactId);
		// Set after setIsOutgoingMessage so the copied status overrides that setter's change from
		// Unread to Read.
		setStatus(aMessage.status);
		setSendStatus(aMessage.sendStatus);
		setAttachment(aMessage.attachment);
		setAttachmentFile(aMessage.attachmentFile);
        setAutoDestructSeconds(aMessage.autoDestructSeconds);
        setDestructTime(null);
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
        // A null id is ignored and the previous one is kept.
        if (id != null) {
		    this.id = id;
        }
	}

	public boolean isOutgoingMessage() {
		return isOutgoingMessage;
	}

	public void setIsOutgoingMessage(boolean isOutgoingMessage) {
		this.isOutgoingMessage = isOutgoingMessage;
		// An outgoing message is never left Unread by this setter; any other status is kept.
		if (isOutgoingMessage && status == Status.Unread) {
			status = Status.Read;
		}
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String aMessage) {
		this.message = aMessage;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String id) {
		// Stored as returned by Utils.removeContactSource, so getContactId may differ from the
		// value passed in.
		this.contactId = Utils.removeContactSource(id);
	}

	public Date getDate() {
		return dateTime;
	}

	public void setDate(Date aDate) {
		this.dateTime = aDate;
	}
	
	/**
	 * Returns the time alone for today's messages, the localized word for yesterday, and the date
	 * for anything older or in the future.
	 */
	public String getDateString(Context context) {
		String result = "";
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		String currentDate = dateFormat.format(new Date());
		String messageDate = dateFormat.format(dateTime);
		if (currentDate.equals(messageDate)) {
			result = timeFormat.format(dateTime);			
		}
		else {
			Calendar currentDateTime = Calendar.getInstance();
			Calendar msgDateTime = Calendar.getInstance();
			msgDateTime.setTime(dateTime);
			// Comparing both year and day of year of "now minus one day" also handles a year
			// boundary, where yesterday falls in the previous year.
			currentDateTime.add(Calendar.DATE, -1);
			if (currentDateTime.get(Calendar.YEAR) == msgDateTime.get(Calendar.YEAR)
					&& currentDateTime.get(Calendar.DAY_OF_YEAR) == msgDateTime.get(Calendar.DAY_OF_YEAR)) {
				// Yesterday
				result = context.getString(R.string.yesterday);
			}
			else {
				result = messageDate; 
			}
		}
		return result;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
	
	public SendStatus getSendStatus() {
		return sendStatus;
	}
	
	public void setSendStatus(SendStatus sendStatus) {
		this.sendStatus = sendStatus;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(ChatMessage.class.getSimpleName())
		.append(" ID=").append(id)
		.append(" Hash=").append(this.hashCode())
		.append(" isOutgoing=").append(isOutgoingMessage)
		.append(" SendStatus=").append(sendStatus)
		.append(" Status=").append(status);
		
		return sb.toString();
	}

	public Date getDestructTime() {
		return destructTime;
	}

	public void setDestructTime(Date destructTime) {
		this.destructTime = destructTime;
	}

	public int getAutoDestructSeconds() {
		return autoDestructSeconds;
	}

	public void setAutoDestructSeconds(int autoDestructSeconds) {
		this.autoDestructSeconds = autoDestructSeconds;
	}
	
	public AttachmentMetaInfo getAttachment() {
		return attachment;
	}

	public void setAttachment(AttachmentMetaInfo attachment) {
		this.attachment = attachment;
	}
	
	public void setAttachmentFile(File attachmentFile) {
		this.attachmentFile = attachmentFile;
	}
	
	public void setAttachmentFile(String attachmentFile) {
		this.attachmentFile = new File(attachmentFile);
	}
	
	public File getAttachmentFile() {
		return attachmentFile;
	}

	public AttachmentMetaInfo getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(AttachmentMetaInfo thumbnail) {
		this.thumbnail = thumbnail;
	}
	
	public void setThumbnailFile(File thumbnailFile) {
		this.thumbnailFile = thumbnailFile;
	}
	
	public File getThumbnailFile() {
		return thumbnailFile;
	}

	public boolean isAutodestructOverdue() {
		// False when no destruct time is set; otherwise true once the current time has passed it.
		return getDestructTime() != null && getDestructTime().getTime() < System.currentTimeMillis();
	}
}
