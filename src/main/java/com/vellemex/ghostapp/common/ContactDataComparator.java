/*
 * Orders contacts for display: entries with confirmationIsRequired set come first, then names are
 * compared as plain text with HTML stripped, with empty names last and names starting with an
 * ASCII letter ahead of all others.
 */
package com.vellemex.ghostapp.common;

import android.text.Html;

import com.vellemex.ghostapp.adapters.ContactListAdapter;

import java.util.Comparator;

public class ContactDataComparator implements Comparator<ContactListAdapter.ContactData>
{
    @Override
    public int compare(ContactListAdapter.ContactData lhs, ContactListAdapter.ContactData rhs)
    {
        // Stays -1 when only lhs requires confirmation, or when lhs has a name and rhs is empty,
        // so lhs sorts first.
        int result = -1;

        // fromHtml turns markup and entities into plain text, so tags do not affect the order.
        String lname = Html.fromHtml(lhs.name).toString();
        String rname = Html.fromHtml(rhs.name).toString();

        if(!lhs.confirmationIsRequired || rhs.confirmationIsRequired)
        {
            if (!lhs.confirmationIsRequired && rhs.confirmationIsRequired)
            {
                result = 1;
            } else if (lname.isEmpty() && rname.isEmpty())
            {
                result = 0;
            } else if (lname.isEmpty())
            {
                result = 1;
            } else if (!rname.isEmpty())
            {
                // Both names start in the same group, so plain case-insensitive order applies,
                // e.g. "bob" before "Carl".
                if (!belongsToLatinRange(lname.charAt(0)) && !belongsToLatinRange(rname.charAt(0)) || belongsToLatinRange(lname.charAt(0)) && belongsToLatinRange(rname.charAt(0)))
                {
                    result = lname.compareToIgnoreCase(rname);
                } else if (!belongsToLatinRange(lname.charAt(0)) && belongsToLatinRange(rname.charAt(0)))
                {
                    result = 1;
                } else if (!belongsToLatinRange(lname.charAt(0)) || belongsToLatinRange(rname.charAt(0)))
                {
                    result = lname.compareToIgnoreCase(rname);
                }
            }
        }

        return result;
    }

    /**
     * Only ASCII A–Z and a–z count; an accented letter such as 'É' returns false.
     */
    private boolean belongsToLatinRange(final char value)
    {
        return (value >= 'A' && value <= 'Z') || (value >= 'a' && value <= 'z');
    }
}
