/*
 * Holds mail counters: unread, drafts, unread sent and total.
 */
package com.vellemex.ghostapp.sdk;

public class MailsInfo {
    public int unreadCount = 0;
    public int draftsCount = 0;
    public int unreadSentCount = 0;
    public int totalCount;
}
