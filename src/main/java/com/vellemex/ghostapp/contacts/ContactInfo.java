/*
 * Holds one contact's id, names, presence and avatar for display. setContactId normalises the id
 * by stripping its source and appending a domain suffix when it has no '@'.
 * getContactIdWithoutDomain, getBestName and toString build display strings from that id. equals
 * and hashCode cover every field except the avatar bitmap.
 */
package com.vellemex.ghostapp.contacts;

import android.graphics.Bitmap;

import com.vellemex.ghostapp.common.Utils;
import com.vellemex.ghostapp.sdk.Contact;

import java.util.Objects;

public class ContactInfo
{
    /**
     * Presence is kept here in status, while contactStatus holds the separate SDK status type.
     */
    public enum Status {Online, Offline};

    private String                 contactId       = null;
    private String                 displayName     = null;
    private String                 textStatus      = null;
    private Status                 status          = null;
    private Bitmap                 avatar          = null;
    private String                 avatarUuid      = null;
    private Contact.ContactStatus  contactStatus   = null;

    public String getContactId()
    {
        return contactId;
    }

    /**
     * Keeps the text before the first '@', so "ann@host" gives "ann". For an id without '@',
     * indexOf returns -1 and substring throws.
     */
    public String getContactIdWithoutDomain()
    {
        return contactId.substring(0, contactId.indexOf("@"));
    }

    public void setContactId(String contactId)
    {
        // The source is stripped before the '@' check, so the check and any appended suffix apply
        // to the stripped id.
        this.contactId = Utils.removeContactSource(contactId);

        if (!this.contactId.contains("@"))
        {
            this.contactId += Utils.getDomainSuffix();
        }
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public Status getStatus()
    {
        return status;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public void setTextStatus(String status)
    {
        textStatus = status;
    }

    public String getTextStatus()
    {
        return textStatus;
    }

    public Contact.ContactStatus getContactStatus()
    {
        return contactStatus;
    }

    public void setContactStatus(Contact.ContactStatus contactStatus)
    {
        this.contactStatus = contactStatus;
    }

    public Bitmap getAvatar()
    {
        return avatar;
    }

    public void setAvatar(Bitmap avatar)
    {
        this.avatar = avatar;
    }

    public String getAvatarUuid()
    {
        return avatarUuid;
    }

    public void setAvatarUuid(String avatarUuid)
    {
        this.avatarUuid = avatarUuid;
    }

    /**
     * A null, empty or whitespace-only display name falls back to the id, with its domain removed
     * by Utils.
     */
    public String getBestName()
    {
        String name = getDisplayName();

        if (name == null || name.trim().isEmpty())
        {
            name = Utils.removeContactDomain(getContactId());
        }

        return name;
    }

    @Override
    public String toString()
    {
        StringBuilder output = new StringBuilder();

        String displayName = getDisplayName();
        // Unlike getBestName, this skips only null or empty names. So "Ann" with id "ann@host"
        // gives "Ann <ann@host>", and a name made of spaces is printed as it is.
        if (displayName != null && !displayName.isEmpty())
        {
            output.append(displayName);
        }
        if (output.length() > 0)
        {
            output.append(" <").append(getContactId()).append(">");
        }
        else
        {
            output.append(getContactId());
        }
        return output.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        boolean equals = true;
        // A null argument fails instanceof and gives false. The avatar bitmap is not compared, so
        // two infos that differ only in their loaded image are equal.
        if (o instanceof ContactInfo)
        {
            ContactInfo contactInfo = (ContactInfo) o;

            equals &= Objects.equals(avatarUuid, contactInfo.avatarUuid);
            equals &= Objects.equals(contactId, contactInfo.contactId);
            equals &= Objects.equals(contactStatus, contactInfo.contactStatus);
            equals &= Objects.equals(displayName, contactInfo.displayName);
            equals &= Objects.equals(status, contactInfo.status);
            equals &= Objects.equals(textStatus, contactInfo.textStatus);
        }
        else
        {
            equals = false;
        }

        return equals;
    }

    /**
     * Built from the fields that equals compares.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(avatarUuid, contactId, contactStatus, displayName, status, textStatus);
    }
}
