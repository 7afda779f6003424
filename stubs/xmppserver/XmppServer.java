// Stand-in for the IM server that the plug-in talks to, which cannot be had: an in-memory XMPP server.
package xmppserver;

import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCUser;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The IM server of one service name, in memory and shared by every connection of the process. Any
 * account may sign in. It routes one-to-one messages, keeping them for a peer who is offline until
 * it signs in; keeps the group chat rooms on muc.&lt;service&gt; with their members, occupants and
 * history; and answers the queries sent to them, read from their child XML. Its operator can set a
 * room's announcement and move the server's clock on.
 */
public class XmppServer {
    private static final String DELAY_NS = "urn:xmpp:delay";
    private static final String REVOKE_NS = "urn:xmpp:revoke";
    private static final String HISTORY_NS = "http://jabber.org/protocol/muc#history";
    private static final String OWNER_NS = MultiUserChat.NAMESPACE + "#owner";
    private static final long REVOKE_WINDOW = 2 * 60 * 1000;
    private static final int DEFAULT_HISTORY = 20;
    private static final Map<String, XmppServer> servers = new ConcurrentHashMap<String, XmppServer>();

    private final String mucDomain;
    private final Map<String, XMPPConnection> sessions = new LinkedHashMap<String, XMPPConnection>();
    private final Map<String, List<Message>> offline = new HashMap<String, List<Message>>();
    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    private long clockOffset;

    private XmppServer(String serviceName) {
        mucDomain = "muc." + serviceName;
    }

    /** The server of a service name, started on first use. */
    public static XmppServer get(String serviceName) {
        return servers.computeIfAbsent(serviceName.toLowerCase(), XmppServer::new);
    }

    public synchronized void login(XMPPConnection session) {
        sessions.put(session.getUser(), session);
        List<Message> kept = offline.remove(bare(session.getUser()));
        if (kept != null) {
            for (Message message : kept) {
                message.setTo(session.getUser());
                session.processPacket(message);
            }
        }
    }

    public synchronized void receive(XMPPConnection session, Packet packet) {
        boolean toMuc = packet.getTo() != null
                && StringUtils.parseServer(packet.getTo()).equalsIgnoreCase(mucDomain);
        if (packet instanceof IQ) {
            answer(session, (IQ) packet, toMuc);
        } else if (packet instanceof Presence && toMuc) {
            presence(session, (Presence) packet);
        } else if (packet instanceof Message && toMuc) {
            if (((Message) packet).getType() == Message.Type.groupchat) {
                groupchat(session, (Message) packet);
            }
        } else if (packet instanceof Message && packet.getTo() != null) {
            chat((Message) packet);
        }
    }

    /** Sends the room an announcement, as the room, with muc#user status 175. */
    public synchronized void setAnnouncement(String roomJid, String setterJid, String text) {
        Room room = rooms.get(bare(roomJid));
        if (room == null) {
            throw new IllegalArgumentException("No room " + roomJid);
        }
        Message message = new Message(null, Message.Type.groupchat);
        message.setFrom(room.jid);
        message.setBody(text);
        message.setStamp(format(now()));
        MUCUser user = new MUCUser();
        user.setStatus(new MUCUser.Status("175", text, setterJid));
        message.addExtension(user);
        room.broadcast(message);
    }

    /** Moves the server's clock on, as time passing would. */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private void chat(Message message) {
        String target = bare(message.getTo());
        boolean delivered = false;
        for (XMPPConnection session : new ArrayList<XMPPConnection>(sessions.values())) {
            if (bare(session.getUser()).equals(target)) {
                session.processPacket(copy(message, message.getFrom(), session.getUser()));
                delivered = true;
            }
        }
        if (!delivered) {
            Message kept = copy(message, message.getFrom(), target);
            stamp(kept, now());
            offline.computeIfAbsent(target, key -> new ArrayList<Message>()).add(kept);
        }
    }

    private void groupchat(XMPPConnection session, Message message) {
        Room room = rooms.get(bare(message.getTo()));
        String nick = room == null ? null : room.nickOf(session);
        if (nick == null) {
            Message error = new Message(message.getFrom(), Message.Type.error);
            error.setPacketID(message.getPacketID());
            error.setFrom(message.getTo());
            error.setError(new XMPPError(406, "not-acceptable"));
            session.processPacket(error);
            return;
        }
        Posted posted = new Posted(copy(message, room.jid + "/" + nick, null), now());
        room.history.add(posted);
        room.broadcast(posted.message);
    }

    private void presence(XMPPConnection session, Presence presence) {
        Room room = rooms.get(bare(presence.getTo()));
        String nick = StringUtils.parseResource(presence.getTo());
        if (presence.getType() == Presence.Type.unavailable) {
            if (room != null && nick.equals(room.nickOf(session))) {
                leave(room, nick);
            }
            return;
        }
        if (room == null) {
            room = new Room(bare(presence.getTo()));
            rooms.put(room.jid, room);
        }
        XMPPConnection holder = room.occupants.get(nick);
        if (nick.isEmpty() || (holder != null && holder != session)) {
            Presence error = new Presence(Presence.Type.error);
            error.setFrom(presence.getTo());
            error.setTo(session.getUser());
            error.setError(new XMPPError(409, "conflict"));
            session.processPacket(error);
            return;
        }
        String user = bare(session.getUser());
        if (!room.affiliations.containsKey(user)) {
            room.affiliations.put(user, room.affiliations.isEmpty() ? "owner" : "member");
        }
        String oldNick = room.nickOf(session);
        if (oldNick != null && !oldNick.equals(nick)) {
            leave(room, oldNick);
        }
        for (Map.Entry<String, XMPPConnection> other : room.occupants.entrySet()) {
            if (other.getValue() != session) {
                session.processPacket(room.presence(other.getKey(), other.getValue(), true, session.getUser()));
            }
        }
        room.occupants.put(nick, session);
        for (XMPPConnection occupant : new ArrayList<XMPPConnection>(room.occupants.values())) {
            occupant.processPacket(room.presence(nick, session, true, occupant.getUser()));
        }
        DefaultPacketExtension muc = (DefaultPacketExtension) presence.getExtension("x", MultiUserChat.NAMESPACE);
        String given = muc == null ? null : muc.getValue("maxstanzas");
        int max = given == null || Integer.parseInt(given) < 0 ? DEFAULT_HISTORY : Integer.parseInt(given);
        for (Posted posted : room.last(now() + 1, max)) {
            session.processPacket(delayed(posted, session.getUser()));
        }
    }

    private void leave(Room room, String nick) {
        XMPPConnection holder = room.occupants.remove(nick);
        holder.processPacket(room.presence(nick, holder, false, holder.getUser()));
        for (XMPPConnection occupant : new ArrayList<XMPPConnection>(room.occupants.values())) {
            occupant.processPacket(room.presence(nick, holder, false, occupant.getUser()));
        }
    }

    private void answer(XMPPConnection session, IQ iq, boolean toMuc) {
        if (iq.getType() == IQ.Type.RESULT || iq.getType() == IQ.Type.ERROR) {
            return;
        }
        Element child = parse(iq.getChildElementXML());
        String namespace = child == null ? "" : child.getNamespaceURI();
        final StringBuilder childXml = new StringBuilder();
        IQ reply = MUCAdmin.NAMESPACE.equals(namespace) ? new MUCAdmin()
                : DiscoverItems.NAMESPACE.equals(namespace) ? new DiscoverItems() : new IQ() {
            public String getChildElementXML() {
                return childXml.length() == 0 ? null : childXml.toString();
            }
        };
        try {
            Room room = rooms.get(bare(iq.getTo()));
            if (!toMuc || child == null) {
                throw error(501, "feature-not-implemented");
            } else if (DiscoverItems.NAMESPACE.equals(namespace) && iq.getTo().equalsIgnoreCase(mucDomain)) {
                roomsOf(child.getAttribute("node"), (DiscoverItems) reply);
            } else if (room == null) {
                throw error(404, "item-not-found");
            } else if (MUCAdmin.NAMESPACE.equals(namespace)) {
                members(room, child, (MUCAdmin) reply);
            } else if (OWNER_NS.equals(namespace) && first(child, "destroy") != null) {
                destroy(room, session);
            } else if (HISTORY_NS.equals(namespace)) {
                history(room, child, iq.getFrom(), childXml);
            } else if (REVOKE_NS.equals(namespace)) {
                revoke(room, iq, child);
            } else {
                throw error(501, "feature-not-implemented");
            }
            reply.setType(IQ.Type.RESULT);
        } catch (XMPPException e) {
            reply.setType(IQ.Type.ERROR);
            reply.setError(e.getXMPPError());
        }
        reply.setPacketID(iq.getPacketID());
        reply.setFrom(iq.getTo());
        reply.setTo(iq.getFrom());
        session.processPacket(reply);
    }

    /** The rooms that an account (node or bare jid) belongs to; every room for no account. */
    private void roomsOf(String account, DiscoverItems reply) {
        String node = account.contains("@") ? StringUtils.parseName(account) : account;
        for (Room room : rooms.values()) {
            boolean member = node.isEmpty();
            for (String jid : room.affiliations.keySet()) {
                member |= StringUtils.parseName(jid).equalsIgnoreCase(node);
            }
            if (member) {
                DiscoverItems.Item item = new DiscoverItems.Item(room.jid);
                item.setName(StringUtils.parseName(room.jid));
                reply.addItem(item);
            }
        }
    }

    /** The one member of a node, or the members of an affiliation (all for none). */
    private void members(Room room, Element query, MUCAdmin reply) {
        String node = query.getAttribute("node");
        Element item = first(query, "item");
        String affiliation = item == null ? "" : item.getAttribute("affiliation");
        for (Map.Entry<String, String> member : room.affiliations.entrySet()) {
            if (!node.isEmpty() ? StringUtils.parseName(member.getKey()).equalsIgnoreCase(node)
                    : affiliation.isEmpty() || affiliation.equals(member.getValue())) {
                reply.addItem(room.item(member.getKey(), room.nickOf(member.getKey())));
            }
        }
    }

    private void destroy(Room room, XMPPConnection session) throws XMPPException {
        if (!"owner".equals(room.affiliations.get(bare(session.getUser())))) {
            throw error(403, "forbidden");
        }
        for (String nick : new ArrayList<String>(room.occupants.keySet())) {
            leave(room, nick);
        }
        rooms.remove(room.jid);
    }

    /** The newest maxstanzas messages sent before forward, delayed. */
    private void history(Room room, Element query, String to, StringBuilder xml) throws XMPPException {
        long forward;
        try {
            synchronized (StringUtils.XEP_0082_UTC_FORMAT) {
                forward = StringUtils.XEP_0082_UTC_FORMAT.parse(query.getAttribute("forward")).getTime();
            }
        } catch (ParseException e) {
            throw error(400, "bad-request");
        }
        String max = query.getAttribute("maxstanzas");
        xml.append("<history").append(Packet.attribute("xmlns", HISTORY_NS)).append(">");
        for (Posted posted : room.last(forward, max.isEmpty() ? DEFAULT_HISTORY : Integer.parseInt(max))) {
            xml.append(delayed(posted, to).toXML());
        }
        xml.append("</history>");
    }

    private void revoke(Room room, IQ iq, Element query) throws XMPPException {
        if (iq.getType() == IQ.Type.GET) {
            throw error(400, "not support operation get");
        }
        Element item = first(query, "item");
        String id = item == null ? "" : item.getAttribute("id");
        Posted posted = null;
        for (Posted one : room.history) {
            posted = id.equals(one.message.getPacketID()) ? one : posted;
        }
        if (posted == null) {
            throw error(404, "The revoked message does not exist");
        } else if (posted.revoked) {
            throw error(400, "The message has been revoked");
        } else if (now() - posted.time > REVOKE_WINDOW) {
            throw error(400, "The revoked message more than 2 minutes");
        }
        posted.revoked = true;
        Message notice = new Message(null, Message.Type.groupchat);
        notice.setPacketID(id);
        notice.setFrom(posted.message.getFrom());
        DefaultPacketExtension revoked = new DefaultPacketExtension("revoke", REVOKE_NS);
        revoked.setValue("id", id);
        notice.addExtension(revoked);
        room.broadcast(notice);
    }

    private static Message copy(Message message, String from, String to) {
        Message copy = new Message(to, message.getType());
        copy.setPacketID(message.getPacketID());
        copy.setFrom(from);
        copy.setBody(message.getBody());
        copy.setStamp(message.getStamp());
        copy.setCalls(message.getCalls());
        for (PacketExtension extension : message.getExtensions()) {
            copy.addExtension(extension);
        }
        return copy;
    }

    private static Message delayed(Posted posted, String to) {
        Message copy = copy(posted.message, posted.message.getFrom(), to);
        stamp(copy, posted.time);
        return copy;
    }

    private static void stamp(Message message, long time) {
        DefaultPacketExtension delay = new DefaultPacketExtension("delay", DELAY_NS);
        delay.setValue("stamp", format(time));
        message.setStamp(delay.getValue("stamp"));
        message.addExtension(delay);
    }

    private static String format(long time) {
        return StringUtils.formatXEP0082Date(new Date(time));
    }

    private static String bare(String jid) {
        return StringUtils.parseBareAddress(jid).toLowerCase();
    }

    private static XMPPException error(int code, String text) {
        return new XMPPException(new XMPPError(code, text));
    }

    private static Element parse(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static Element first(Element parent, String name) {
        return (Element) parent.getElementsByTagNameNS("*", name).item(0);
    }

    private static final class Posted {
        final Message message;
        final long time;
        boolean revoked;

        Posted(Message message, long time) {
            this.message = message;
            this.time = time;
        }
    }

    private static final class Room {
        final String jid;
        /** bare jid to "owner" or "member" */
        final Map<String, String> affiliations = new LinkedHashMap<String, String>();
        /** nickname to session */
        final Map<String, XMPPConnection> occupants = new LinkedHashMap<String, XMPPConnection>();
        final List<Posted> history = new ArrayList<Posted>();

        Room(String jid) {
            this.jid = jid;
        }

        /** The nickname in this room of a session, or of a member given by bare jid; null when absent. */
        String nickOf(Object session) {
            for (Map.Entry<String, XMPPConnection> occupant : occupants.entrySet()) {
                if (occupant.getValue() == session || bare(occupant.getValue().getUser()).equals(session)) {
                    return occupant.getKey();
                }
            }
            return null;
        }

        /** A member's item: its role is "none" while it is not in the room. */
        MUCAdmin.Item item(String bareJid, String nick) {
            String affiliation = affiliations.containsKey(bareJid) ? affiliations.get(bareJid) : "none";
            MUCAdmin.Item item = new MUCAdmin.Item(affiliation,
                    nick == null ? "none" : "owner".equals(affiliation) ? "moderator" : "participant");
            item.setJid(bareJid);
            item.setNick(nick);
            return item;
        }

        Presence presence(String nick, XMPPConnection holder, boolean available, String to) {
            Presence presence = new Presence(available ? Presence.Type.available : Presence.Type.unavailable);
            presence.setFrom(jid + "/" + nick);
            presence.setTo(to);
            MUCUser user = new MUCUser();
            user.setItem(item(bare(holder.getUser()), available ? nick : null));
            user.getItem().setJid(holder.getUser());
            presence.addExtension(user);
            return presence;
        }

        /** The newest max messages, not revoked, sent before the time. */
        List<Posted> last(long before, int max) {
            List<Posted> found = new ArrayList<Posted>();
            for (Posted posted : history) {
                if (!posted.revoked && posted.time < before) {
                    found.add(posted);
                }
            }
            return found.subList(Math.max(0, found.size() - max), found.size());
        }

        void broadcast(Message message) {
            for (XMPPConnection occupant : new ArrayList<XMPPConnection>(occupants.values())) {
                occupant.processPacket(copy(message, message.getFrom(), occupant.getUser()));
            }
        }
    }
}
