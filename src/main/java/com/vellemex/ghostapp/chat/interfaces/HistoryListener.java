/*
 * Callback interface for chat history changes. Each method receives the ChatsHistory involved,
 * plus the affected message or user email, except onRecentMessagesChanged, which gets the history
 * alone.
 */
package com.vellemex.ghostapp.chat.interfaces;

import com.vellemex.ghostapp.chat.ChatMessage;
import com.vellemex.ghostapp.chat.ChatsHistory;

public interface HistoryListener {

    void onAllMessagesRemoved(ChatsHistory history, String userEmail);

    void onAllMessagesMarkedAsRead(ChatsHistory history, String userEmail);

    void onMessageRemoved(ChatsHistory history, ChatMessage message);

    void onMessageChanged(ChatsHistory history, ChatMessage message);

    void onHistoryChanged(ChatsHistory history, ChatMessage message);

    void onRecentMessagesChanged(ChatsHistory history);
}
