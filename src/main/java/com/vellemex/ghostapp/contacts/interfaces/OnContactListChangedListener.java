/*
 * Notifies a listener when a contact is added or removed, or when a contact id's presence changes.
 */
package com.vellemex.ghostapp.contacts.interfaces;

import com.vellemex.ghostapp.contacts.ContactInfo;

public interface OnContactListChangedListener
{
    public void onContactAdded(ContactInfo contactInfo);

    public void onContactRemoved(ContactInfo contactInfo);

    public void onPresenceChanged(String contactId, ContactInfo.Status status);
}
