/*
 * Parses a result element into a MamResultExtension. It reads the queryid and id attributes first,
 * while the parser still sits on the start tag, then scans child events until the first closing
 * tag. Any forwarded child is handed to the shared Smack ForwardedProvider. Parsing fails with a
 * SmackException when no forwarded child was seen.
 */
package com.vellemex.ghostapp.smack.extension.mam;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MamResultProvider extends ExtensionElementProvider<MamPacket.MamResultExtension> {
    private static final ForwardedProvider FORWARDED_PROVIDER = new ForwardedProvider();

    @Override
    public MamPacket.MamResultExtension parse(XmlPullParser parser, int initialDepth) throws SmackException, XmlPullParserException, IOException {

        String queryId = parser.getAttributeValue("", "queryid");
        String id = parser.getAttributeValue("", "id");

        boolean done = false;

        Forwarded fwd = null;

        while (!done) {
            // Text and other events are skipped; only a forwarded start tag is parsed.
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG && parser.getName().equals(Forwarded.ELEMENT)) {
                fwd = FORWARDED_PROVIDER.parse(parser);
            } else if (eventType == XmlPullParser.END_TAG) {
                // The first end tag reached stops the scan.
                done = true;
            }
        }

        // The attributes alone do not form a result, so a missing forwarded child is an error.
        if (fwd == null) {
            throw new SmackException("sent/received must contain exactly one <forwarded> tag");
        }

        return new MamPacket.MamResultExtension(queryId, id, fwd);
    }
}
