/*
 * Plain mutable holder for chat credentials and BOSH connection values, with no logic.
 */
package com.vellemex.ghostapp.sdk;

public class ChatClientInfo
{
    public String jid;
    public String chatPassword;
    public String boshServiceUrl;
    public long   rid;
    public String sid;
}
