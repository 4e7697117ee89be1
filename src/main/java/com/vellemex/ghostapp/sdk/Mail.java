/*
 * Holds one mail as public fields, with recipients and attachments kept in Vectors. It implements
 * Parcelable so a Mail can be written to and rebuilt from a Parcel. The constructor and
 * writeToParcel must read and write the fields in the same order. Package-private methods convert
 * the lists to and from plain arrays. getDateString formats the timestamp for display, and equals
 * compares by messageId alone.
 */
package com.vellemex.ghostapp.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public class Mail implements Parcelable{
    public String uuid = "";
    public String messageId = "";
    public String from = "";
    public Vector<String> to = new Vector<>();
    public Vector<String> cc = new Vector<>();
    public Vector<String> bcc = new Vector<>();
    public String subject = "";
    public String body = "";
    public Vector<AttachmentMetaInfo> attachments = new Vector<>();
    /**
     * Passed to DateFormat.format as a Number, which is read as milliseconds since the epoch.
     */
    public double timestamp;
    public boolean starred;
    public boolean business;
    public boolean spam;
    public boolean read;
    public boolean plain;
    public int autoDestructHours = 0;

    public Mail () {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with booleans stored as 1 or 0.
     * Adding or reordering a field in one method without the other corrupts every field after it.
     */
    private Mail(Parcel parcel) {
        this.uuid = parcel.readString();
        this.messageId = parcel.readString();
        this.from = parcel.readString();
        this.subject = parcel.readString();
        this.body = parcel.readString();
        this.starred = parcel.readInt() == 1;
        this.business = parcel.readInt() == 1;
        this.spam = parcel.readInt() == 1;
        this.read = parcel.readInt() == 1;
        this.plain = parcel.readInt() == 1;
        this.timestamp = parcel.readDouble();
        this.autoDestructHours = parcel.readInt();
        // The field initializers have already created empty Vectors, so these reads fill fresh
        // lists.
        parcel.readStringList(this.to);
        parcel.readStringList(this.cc);
        parcel.readStringList(this.bcc);
        parcel.readTypedList(this.attachments, AttachmentMetaInfo.CREATOR);
    }

    /**
     * Clears the old Vector and then assigns a new one built from the array. Any reference still
     * held to the old list therefore sees it empty.
     */
    void setToArray(String []to) {
        this.to.clear();
        this.to = new Vector<String>(Arrays.asList(to));
    }
    void setCCArray(String []cc) {
        this.cc.clear();
        this.cc = new Vector<String>(Arrays.asList(cc));
    }
    void setBccArray(String []bcc) {
        this.bcc.clear();
        this.bcc = new Vector<String>(Arrays.asList(bcc));
    }
    void setAttachmentsArray(AttachmentMetaInfo []attachments) {
        this.attachments.clear();
        this.attachments = new Vector<AttachmentMetaInfo>(Arrays.asList(attachments));
    }

    /**
     * Copies the list into a new array of exactly its size, so the caller gets an array detached
     * from the Vector.
     */
    String[] getToArray() {
        return to.toArray(new String[to.size()]);
    }
    String[] getCCArray() {
        return cc.toArray(new String[cc.size()]);
    }
    String[] getBccArray() {
        return bcc.toArray(new String[bcc.size()]);
    }
    AttachmentMetaInfo[] getAttachmentsArray() {
        return attachments.toArray(new AttachmentMetaInfo[attachments.size()]);
    }

    /**
     * Formats today's date and the mail's date with the user's date format. If the two strings
     * match, the mail is from today and only the time is shown; otherwise only the date is shown.
     */
    public String getDateString(Context context) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        if (dateFormat.format(new Date()).equals(dateFormat.format(timestamp))) {
            return android.text.format.DateFormat.getTimeFormat(context).format(timestamp);
        }
        else {
        return dateFormat.format(timestamp);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is ignored. The write order here sets the read order in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.uuid);
        parcel.writeString(this.messageId);
        parcel.writeString(this.from);
        parcel.writeString(this.subject);
        parcel.writeString(this.body);
        parcel.writeInt(this.starred ? 1 : 0);
        parcel.writeInt(this.business ? 1 : 0);
        parcel.writeInt(this.spam ? 1 : 0);
        parcel.writeInt(this.read ? 1 : 0);
        parcel.writeInt(this.plain ? 1 : 0);
        parcel.writeDouble(this.timestamp);
        parcel.writeInt(this.autoDestructHours);
        parcel.writeStringList(this.to);
        parcel.writeStringList(this.cc);
        parcel.writeStringList(this.bcc);
        parcel.writeTypedList(this.attachments);
    }

    /**
     * Rebuilds a Mail through the private Parcel constructor, as the Parcelable contract requires.
     */
    public static final Parcelable.Creator<Mail> CREATOR = new Parcelable.Creator<Mail>() {
        public Mail createFromParcel(Parcel in) {
            return new Mail(in);
        }

        public Mail[] newArray(int size) {
            return new Mail[size];
        }
    };

    /**
     * Two mails are equal when their messageIds match, whatever their uuid or content. Any
     * non-Mail argument, null included, returns false.
     */
    @Override
    public boolean equals(Object o) {
        Mail mail;
        if(o instanceof Mail) {
            mail = (Mail)o;
            return mail.messageId.equals(messageId);
        }
        return false;
    }
}
