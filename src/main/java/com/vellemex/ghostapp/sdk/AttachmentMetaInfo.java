/*
 * Holds the metadata of one chat attachment and passes it between Android components as a
 * Parcelable. createAttachmentFromFile fills it from a file on disk, then updateAttachmentType
 * picks the kind from the MIME type or the file name. A parcel carries every field except
 * filePath, which the receiving side gets back empty.
 */
package com.vellemex.ghostapp.sdk;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.UUID;

public class AttachmentMetaInfo implements Parcelable
{
    public String uuid;
    public String name;
    public String mimeType;
    public long size;
    public AttachmentType attachmentType;
    public String filePath;
    public byte[] hmacSignature;
    /**
     * Both constructors leave these arrays non-null, and writeToParcel reads their length.
     */
    public byte[] encryptionKey;

    private static final String SOUND_FILE_EXTENSION = ".m4a";
    
    public static enum AttachmentType
    {
        FILE,
        AUDIO,
        VIDEO,
        IMAGE
    }

    public AttachmentMetaInfo()
    {
        this.attachmentType = AttachmentType.FILE;
        this.filePath = "";
        this.hmacSignature = new byte[0];
        this.encryptionKey = new byte[0];
    }


    private AttachmentMetaInfo(Parcel in)
    {
        this.filePath = "";

        uuid = in.readString();
        name = in.readString();
        mimeType = in.readString();
        size = in.readLong();
        // The kind is sent as its enum ordinal, so writer and reader need the same AttachmentType
        // order.
        attachmentType = AttachmentType.values()[in.readInt()];

        // Each array's length comes first and sizes the buffer that readByteArray fills, so the
        // reads must follow the write order exactly.
        int arrayLength = in.readInt();
        this.hmacSignature = new byte[arrayLength];
        in.readByteArray(this.hmacSignature);

        arrayLength = in.readInt();
        this.encryptionKey = new byte[arrayLength];
        in.readByteArray(this.encryptionKey);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(mimeType);
        dest.writeLong(size);
        dest.writeInt(attachmentType.ordinal());

        dest.writeInt(hmacSignature.length);
        dest.writeByteArray(hmacSignature);

        dest.writeInt(encryptionKey.length);
        dest.writeByteArray(encryptionKey);
    }

    @SuppressLint("DefaultLocale")
    void normalizeAttachmentName()
    {
        if(name != null && !name.isEmpty()) {
            // Only the text from the last dot onward is lowercased, so "Report.Final.PDF" becomes
            // "Report.Final.pdf"; names without a dot stay as they are.
            int extensionIndex = name.lastIndexOf(".");
            if(extensionIndex >= 0) {
                String fileExtension = this.name.substring(extensionIndex);
                this.name = this.name.substring(0, extensionIndex) + fileExtension.toLowerCase();
            }
        }
    }

    public void updateAttachmentType()
    {
        AttachmentType type = null;

        String mimeType = this.mimeType;
        String fileName = this.name;

        // A type derived from the name stays in this local, and the mimeType field is not updated.
        if(mimeType == null || mimeType.isEmpty()) {
            mimeType = Common.getMimeType(new File(fileName));
        }

        // Audio is checked first, so "memo.m4a" typed "application/octet-stream" is AUDIO, and any
        // other type not starting with image or video ends as FILE.
        if(this.name.endsWith(SOUND_FILE_EXTENSION) || (mimeType != null && mimeType.startsWith("audio"))) {
            type = AttachmentType.AUDIO;
        } else {
            if (mimeType == null) {
                type = AttachmentType.FILE;
            } else if (mimeType.startsWith("image")) {
                type = AttachmentType.IMAGE;
            } else if (mimeType.startsWith("video")) {
                type = AttachmentType.VIDEO;
            }
        }

        if(type == null) {
            type = AttachmentType.FILE;
        }

        this.attachmentType = type;
    }

    public boolean isSent() {
        // A java.util.UUID string has a dash at index 8, so ids from createAttachmentFromFile
        // count as not sent and an id in any other form counts as sent.
        return this.uuid != null && (this.uuid.charAt(8) != '-');
    }

    public static AttachmentMetaInfo createAttachmentFromFile(File file)
    {
        AttachmentMetaInfo result = new AttachmentMetaInfo();

        result.filePath = file.getAbsolutePath();
        result.name = file.getName();
        result.size = file.length();
        result.uuid = UUID.randomUUID().toString();
        result.mimeType = Common.getMimeType(file);
        result.updateAttachmentType();

        return result;
    }

    public static final Parcelable.Creator<AttachmentMetaInfo> CREATOR = new Parcelable.Creator<AttachmentMetaInfo>()
    {
        @Override
        public AttachmentMetaInfo createFromParcel(Parcel in)
        {
            return new AttachmentMetaInfo(in);
        }

        @Override
        public AttachmentMetaInfo[] newArray(int size)
        {
            return new AttachmentMetaInfo[size];
        }
    };    
}
