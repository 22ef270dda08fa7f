package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for aSmack's XEP-0184 manager: one per connection; with auto receipts on, each
 * message that asks for a receipt is answered with a receipt that names it.
 */
public class DeliveryReceiptManager implements PacketListener {

    private static final Map<Connection, DeliveryReceiptManager> instances =
            new WeakHashMap<Connection, DeliveryReceiptManager>();

    private final Connection connection;
    private volatile boolean autoReceipts;

    private DeliveryReceiptManager(Connection connection) {
        this.connection = connection;
        // In this stub only messages carrying a request element reach processPacket; Smack's
        // manager listens on the whole receipts namespace, so it also sees incoming receipts.
        connection.addPacketListener(this,
                new PacketExtensionFilter(DeliveryReceiptRequest.ELEMENT, DeliveryReceipt.NAMESPACE));
    }

    public static synchronized DeliveryReceiptManager getInstanceFor(Connection connection) {
        DeliveryReceiptManager manager = instances.get(connection);
        if (manager == null) {
            manager = new DeliveryReceiptManager(connection);
            instances.put(connection, manager);
        }
        return manager;
    }

    public void enableAutoReceipts() {
        autoReceipts = true;
    }

    public void processPacket(Packet packet) {
        if (autoReceipts && packet instanceof Message && packet.getFrom() != null) {
            Message receipt = new Message(packet.getFrom(), Message.Type.normal);
            receipt.addExtension(new DeliveryReceipt(packet.getPacketID()));
            connection.sendPacket(receipt);
        }
    }

    /** Asks the receiver of the message for a receipt. */
    public static void addDeliveryReceiptRequest(Message message) {
        message.addExtension(new DeliveryReceiptRequest());
    }
}
