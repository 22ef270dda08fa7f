package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for aSmack's XEP-0184 receipt element: <received xmlns='urn:xmpp:receipts' id='...'/>
 * names the message that arrived.
 */
public class DeliveryReceipt implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String ELEMENT = "received";

    private final String id;

    public DeliveryReceipt(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getElementName() {
        return ELEMENT;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXML() {
        return "<" + ELEMENT + " xmlns='" + NAMESPACE + "' id='" + id + "'/>";
    }

    public static class Provider implements PacketExtensionProvider {
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            String id = parser.getAttributeValue("", "id");
            while (!(parser.getEventType() == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName()))) {
                parser.next();
            }
            return new DeliveryReceipt(id);
        }
    }
}
