/*
 * MamQueryIQ is sent as a set IQ. Its query child carries an optional queryid attribute and the
 * data form that filters the archive. MamResultExtension is the result element with its queryid,
 * id and the Forwarded message it wraps, and from pulls it off an incoming Message. Both use the
 * urn:xmpp:mam:2 namespace.
 */
package com.vellemex.ghostapp.smack.extension.mam;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.xdata.packet.DataForm;

/**
 * The stanzas of Message Archive Management (XEP-0313): the query sent to the archive and the
 * result element that wraps each archived message the server sends back.
 */
public class MamPacket {
    public static final String NAMESPACE = "urn:xmpp:mam:2";

    public static class MamQueryIQ extends IQ {
        public static final String ELEMENT = "query";

        private final String queryId;
        private final DataForm form;

        public MamQueryIQ(String queryId, DataForm form) {
            super(ELEMENT, NAMESPACE);
            this.queryId = queryId;
            this.form = form;
            // The archive query goes out as a set request, so the server's final answer is the IQ
            // result that the caller waits for.
            setType(Type.set);
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            // optAttribute leaves the attribute out when queryId is null. The server copies
            // queryid into each result, which lets results be matched to their query.
            xml.optAttribute("queryid", queryId);
            // The opening query tag is closed before the form is added as its child element.
            xml.rightAngleBracket();
            xml.append(form.toXML());
            return xml;
        }
    }

    public static class MamResultExtension implements ExtensionElement {
        public static final String ELEMENT = "result";

        private final String queryId;
        private final String id;
        private final Forwarded forwarded;

        public MamResultExtension(String queryId, String id, Forwarded forwarded) {
            this.queryId = queryId;
            this.id = id;
            this.forwarded = forwarded;
        }

        public Forwarded getForwarded() {
            return forwarded;
        }

        @Override
        public String getElementName() {
            return ELEMENT;
        }

        @Override
        public String getNamespace() {
            return NAMESPACE;
        }

        @Override
        public XmlStringBuilder toXML() {
            XmlStringBuilder xml = new XmlStringBuilder(this);
            // Builds <result queryid id><forwarded/></result>, leaving out each attribute that is
            // null.
            xml.optAttribute("queryid", queryId);
            xml.optAttribute("id", id);
            xml.rightAngleBracket();
            xml.element(forwarded);
            xml.closeElement(this);
            return xml;
        }

        public static MamResultExtension from(Message message) {
            // Gives null when the message has no result element in this namespace.
            return message.getExtension(ELEMENT, NAMESPACE);
        }
    }
}
