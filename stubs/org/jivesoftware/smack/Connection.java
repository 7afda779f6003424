// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * A connection to an XMPP server. Each packet that arrives goes to every collector and listener
 * whose filter accepts it.
 */
public abstract class Connection {
    private final Map<PacketListener, PacketFilter> listeners = new ConcurrentHashMap<PacketListener, PacketFilter>();
    private final List<PacketCollector> collectors = new CopyOnWriteArrayList<PacketCollector>();

    /** The full address of the logged-in user, or null before login. */
    public abstract String getUser();

    public abstract boolean isConnected();

    public abstract void sendPacket(Packet packet);

    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        listeners.put(listener, filter);
    }

    public void removePacketListener(PacketListener listener) {
        listeners.remove(listener);
    }

    public PacketCollector createPacketCollector(PacketFilter filter) {
        PacketCollector collector = new PacketCollector(this, filter);
        collectors.add(collector);
        return collector;
    }

    void removePacketCollector(PacketCollector collector) {
        collectors.remove(collector);
    }

    /** Hands a packet that arrived from the server to the collectors and listeners. */
    public void processPacket(Packet packet) {
        for (PacketCollector collector : collectors) {
            collector.processPacket(packet);
        }
        for (Map.Entry<PacketListener, PacketFilter> listener : listeners.entrySet()) {
            if (listener.getValue().accept(packet)) {
                listener.getKey().processPacket(packet);
            }
        }
    }
}
