/*
 * Asks the listener to open a chat or an email for a listed contact.
 */
package com.vellemex.ghostapp.contacts.interfaces;

import com.vellemex.ghostapp.adapters.ContactListAdapter;

public interface OnContactContextMenuListener 
{
	void onChatLaunchRequired(ContactListAdapter.ContactData contact);
	void onEmailLaunchRequired(ContactListAdapter.ContactData contact);
}
