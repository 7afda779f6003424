// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/** A room administration query (XEP-0045 muc#admin), and its answer. */
public class MUCAdmin extends IQ {
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#admin";
    private final List<Item> items = new ArrayList<Item>();

    public void addItem(Item item) {
        items.add(item);
    }

    /**
     * As in Smack, callers only read the items, but Smack's iterator is over an unmodifiable list
     * and throws on remove, while this one removes the item.
     */
    public Iterator<Item> getItems() {
        return items.iterator();
    }

    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query").append(attribute("xmlns", NAMESPACE)).append(">");
        for (Item item : items) {
            buf.append(item.toXML());
        }
        return buf.append("</query>").toString();
    }

    /** A room member: affiliation, role, address and nickname. */
    public static class Item {
        private final String affiliation;
        private final String role;
        private String jid;
        private String nick;

        public Item(String affiliation, String role) {
            this.affiliation = affiliation;
            this.role = role;
        }

        public String getAffiliation() {
            return affiliation;
        }

        public String getRole() {
            return role;
        }

        public String getJid() {
            return jid;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }

        public String getNick() {
            return nick;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public String toXML() {
            return "<item" + attribute("affiliation", affiliation) + attribute("role", role)
                    + attribute("jid", jid) + attribute("nick", nick) + "/>";
        }
    }
}
