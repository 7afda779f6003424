// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/** Accepts the packets with the given id: the replies to one request. */
public class PacketIDFilter implements PacketFilter {
    private final String packetID;

    public PacketIDFilter(String packetID) {
        this.packetID = packetID;
    }

    public boolean accept(Packet packet) {
        return packetID.equals(packet.getPacketID());
    }
}
