/*
 * Plain message holder. The shorter constructors chain to the full one with an empty body, no
 * auto-destruct (0 seconds) and the current time in milliseconds, and attachment and thumbnail
 * stay null until set.
 */
package com.vellemex.ghostapp.sdk;

public class ChatMessage
{
    public ChatMessage() {
        this("");
    }

    public ChatMessage(String body) {
        this(body, 0);
    }

    public ChatMessage(String body, int autoDestructSeconds) {
        this(body, autoDestructSeconds, System.currentTimeMillis());
    }

    public ChatMessage(String body, int autoDestructSeconds, long timestamp) {
        this.body = body;
        this.autoDestructSeconds = autoDestructSeconds;
        this.timestamp = timestamp;
    }

    public String body = "";
    public int autoDestructSeconds = 0;
    public long timestamp = 0;
    public AttachmentMetaInfo attachment = null;
    public AttachmentMetaInfo thumbnail = null;
}
