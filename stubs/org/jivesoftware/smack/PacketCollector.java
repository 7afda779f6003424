// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * Keeps the arriving packets that its filter accepts until they are taken.
 */
public class PacketCollector {
    private final Connection connection;
    private final PacketFilter filter;
    private final BlockingQueue<Packet> results = new LinkedBlockingQueue<Packet>();

    PacketCollector(Connection connection, PacketFilter filter) {
        this.connection = connection;
        this.filter = filter;
    }

    void processPacket(Packet packet) {
        if (filter.accept(packet)) {
            results.add(packet);
        }
    }

    /** The next packet, waiting up to timeout milliseconds; null when none came. */
    public Packet nextResult(long timeout) {
        try {
            return results.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void cancel() {
        connection.removePacketCollector(this);
    }
}
