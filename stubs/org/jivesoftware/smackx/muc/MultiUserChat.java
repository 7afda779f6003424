// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smackx.muc;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.SyncPacketSend;

/**
 * A group chat room (XEP-0045) as seen by one connection. The occupants are tracked from the
 * presences that the room sends.
 */
public class MultiUserChat {
    public static final String NAMESPACE = "http://jabber.org/protocol/muc";
    /** The listeners that this room registered with the connection; cleanup() removes them. */
    protected final List<PacketListener> connectionListeners = new CopyOnWriteArrayList<PacketListener>();
    private final Connection connection;
    private final String room;
    private final Map<String, Occupant> occupants = new ConcurrentHashMap<String, Occupant>();
    private volatile String nickname;
    private volatile boolean joined;

    private final PacketFilter presenceFilter = packet -> packet instanceof Presence && fromRoom(packet);
    private final PacketFilter messageFilter = packet -> packet instanceof Message
            && ((Message) packet).getType() == Message.Type.groupchat && fromRoom(packet);
    private final PacketListener occupantTracker = packet -> {
        Presence presence = (Presence) packet;
        if (presence.getType() == Presence.Type.available) {
            occupants.put(presence.getFrom(), new Occupant(presence));
        } else {
            occupants.remove(presence.getFrom());
            if (presence.getFrom().equalsIgnoreCase(getRoom() + "/" + nickname)) {
                joined = false;
                occupants.clear();
            }
        }
    };

    /**
     * Smack's constructor already hooks the room's presence and message listeners to the
     * connection, so it tracks occupants from the start. This one registers nothing, and occupants
     * are tracked only from join on.
     */
    public MultiUserChat(Connection connection, String room) {
        this.connection = connection;
        this.room = room;
    }

    public String getRoom() {
        return room;
    }

    public boolean isJoined() {
        return joined;
    }

    /** Enters the room under nickname, waiting up to timeout ms for the room to answer. */
    public synchronized void join(String nickname, String password, DiscussionHistory history, long timeout)
            throws XMPPException {
        if (joined) {
            exit();
        }
        final String occupantJid = room + "/" + nickname;
        Presence presence = new Presence(Presence.Type.available);
        presence.setTo(occupantJid);
        DefaultPacketExtension x = new DefaultPacketExtension("x", NAMESPACE);
        x.setValue("password", password);
        if (history != null) {
            // Smack writes the password and history as child elements of x and leaves out a
            // history that was never set. Here both go as attributes, and an unset history still
            // sends maxstanzas as -1.
            x.setValue("maxstanzas", String.valueOf(history.getMaxStanzas()));
        }
        presence.addExtension(x);
        addConnectionListener(occupantTracker, presenceFilter);
        SyncPacketSend.getReply(connection, presence,
                packet -> packet instanceof Presence && occupantJid.equalsIgnoreCase(packet.getFrom()), timeout);
        this.nickname = nickname;
        joined = true;
    }

    public synchronized void leave() {
        exit();
    }

    private void exit() {
        if (!joined) {
            return;
        }
        Presence presence = new Presence(Presence.Type.unavailable);
        presence.setTo(room + "/" + nickname);
        connection.sendPacket(presence);
        joined = false;
        occupants.clear();
    }

    /** Destroys the room; only its owner may. */
    public synchronized void destroy(String reason, String alternateJID) throws XMPPException {
        final String child = "<query" + Packet.attribute("xmlns", NAMESPACE + "#owner") + "><destroy"
                + Packet.attribute("jid", alternateJID) + ">"
                + (reason == null ? "" : "<reason>" + StringUtils.escapeForXML(reason) + "</reason>")
                + "</destroy></query>";
        IQ request = new IQ() {
            public String getChildElementXML() {
                return child;
            }
        };
        request.setTo(room);
        request.setType(IQ.Type.SET);
        SyncPacketSend.getReply(connection, request, new PacketIDFilter(request.getPacketID()),
                SmackConfiguration.getPacketReplyTimeout());
        joined = false;
        occupants.clear();
    }

    /** The occupant by its room address (room/nick) or by its nickname; null when not present. */
    public Occupant getOccupant(String user) {
        Occupant occupant = occupants.get(user);
        // Smack looks an occupant up only by its full room address (room/nick); the fallback to
        // room plus a bare nickname is this stub's own.
        return occupant != null ? occupant : occupants.get(room + "/" + user);
    }

    public void addMessageListener(PacketListener listener) {
        addConnectionListener(listener, messageFilter);
    }

    public void removeMessageListener(PacketListener listener) {
        removeConnectionListener(listener);
    }

    public void addParticipantListener(PacketListener listener) {
        addConnectionListener(listener, presenceFilter);
    }

    public void removeParticipantListener(PacketListener listener) {
        removeConnectionListener(listener);
    }

    /** Removes every listener that this room registered with the connection. */
    protected synchronized void cleanup() {
        for (PacketListener listener : connectionListeners) {
            connection.removePacketListener(listener);
        }
        connectionListeners.clear();
    }

    private void addConnectionListener(PacketListener listener, PacketFilter filter) {
        connection.addPacketListener(listener, filter);
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    private void removeConnectionListener(PacketListener listener) {
        connection.removePacketListener(listener);
        connectionListeners.remove(listener);
    }

    private boolean fromRoom(Packet packet) {
        return packet.getFrom() != null && room.equalsIgnoreCase(StringUtils.parseBareAddress(packet.getFrom()));
    }
}
