package com.vellemex.ghostapp.smack.extension.mam;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.rsm.packet.RSMSet;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.util.XmppDateTime;
import org.jxmpp.util.XmppStringUtils;

import java.util.Date;
import java.util.UUID;

/**
 * Queries the user's message archive on the server. The archived messages arrive as messages
 * that carry a MamPacket.MamResultExtension; the query returns once the server has sent them all.
 */
public class MamManager {
    static {
        ProviderManager.addExtensionProvider(MamPacket.MamResultExtension.ELEMENT, MamPacket.NAMESPACE, new MamResultProvider());
    }

    private final XMPPConnection connection;

    public MamManager(XMPPConnection connection) {
        this.connection = connection;
    }

    /**
     * Each argument may be null: no limit, no start, no end, every contact.
     */
    public void queryArchive(Integer max, Date start, Date end, String withJid) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        DataForm form = new DataForm(DataForm.Type.submit);
        FormField formType = new FormField(FormField.FORM_TYPE);
        formType.setType(FormField.Type.hidden);
        formType.addValue(MamPacket.NAMESPACE);
        form.addField(formType);
        addField(form, "start", start == null ? null : XmppDateTime.formatXEP0082Date(start));
        addField(form, "end", end == null ? null : XmppDateTime.formatXEP0082Date(end));
        addField(form, "with", withJid);

        MamPacket.MamQueryIQ query = new MamPacket.MamQueryIQ(UUID.randomUUID().toString(), form);
        if (max != null) {
            query.addExtension(new RSMSet(max));
        }
        PacketCollector results = connection.createPacketCollector(new AndFilter(StanzaTypeFilter.MESSAGE,
                new StanzaExtensionFilter(MamPacket.MamResultExtension.ELEMENT, MamPacket.NAMESPACE)));
        try {
            connection.createPacketCollectorAndSend(query).nextResultOrThrow();
        } finally {
            results.cancel();
        }
        deliverFromOwnArchive(results);
    }

    /**
     * The server sends the results from the user's own archive with no sender, and the chat
     * manager passes over a message with no sender: these are handed to the listeners of the chat
     * with the user's own address, as the chat manager hands on every other message.
     */
    private void deliverFromOwnArchive(PacketCollector results) {
        String self = XmppStringUtils.parseBareJid(connection.getUser());
        Chat chat = null;
        for (Message message = results.pollResult(); message != null; message = results.pollResult()) {
            if (message.getFrom() != null) {
                continue;
            }
            message.setFrom(self);
            if (chat == null) {
                chat = ChatManager.getInstanceFor(connection).createChat(self);
            }
            for (ChatMessageListener listener : chat.getListeners()) {
                listener.processMessage(chat, message);
            }
        }
    }

    private static void addField(DataForm form, String name, String value) {
        if (value != null) {
            FormField field = new FormField(name);
            field.addValue(value);
            form.addField(field);
        }
    }
}
