// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack.util;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/** Sends a packet and waits for the reply that the filter accepts. */
public class SyncPacketSend {

    public static Packet getReply(Connection connection, Packet packet, PacketFilter filter, long timeout)
            throws XMPPException {
        PacketCollector collector = connection.createPacketCollector(filter);
        connection.sendPacket(packet);
        Packet result = collector.nextResult(timeout);
        collector.cancel();
        if (result == null) {
            throw new XMPPException("No response from server.");
        } else if (result.getError() != null) {
            throw new XMPPException(result.getError());
        }
        return result;
    }
}
