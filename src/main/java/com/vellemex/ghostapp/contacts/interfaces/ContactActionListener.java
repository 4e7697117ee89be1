/*
 * Callbacks to ignore, approve or delete the contact with a given id.
 */
package com.vellemex.ghostapp.contacts.interfaces;

public interface ContactActionListener
{
    public void ignoreContact(String contactId);
    public void approveContact(String contactId);
    public void deleteContact(String contactId);
}
