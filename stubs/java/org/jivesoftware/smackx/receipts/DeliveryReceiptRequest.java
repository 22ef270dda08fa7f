package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for aSmack's XEP-0184 request element: <request xmlns='urn:xmpp:receipts'/> on a
 * message whose sender asks for a receipt.
 */
public class DeliveryReceiptRequest implements PacketExtension {

    public static final String ELEMENT = "request";

    public String getElementName() {
        return ELEMENT;
    }

    public String getNamespace() {
        return DeliveryReceipt.NAMESPACE;
    }

    public String toXML() {
        return "<" + ELEMENT + " xmlns='" + DeliveryReceipt.NAMESPACE + "'/>";
    }

    public static class Provider implements PacketExtensionProvider {
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            while (!(parser.getEventType() == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName()))) {
                parser.next();
            }
            return new DeliveryReceiptRequest();
        }
    }
}
