// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCUser;

/** A member of a room: from its presence in the room, or from the room's member list. */
public class Occupant {
    private final String jid;
    private final String affiliation;
    private final String role;
    private final String nick;

    Occupant(Presence presence) {
        this(((MUCUser) presence.getExtension("x", MUCUser.NAMESPACE)).getItem());
    }

    public Occupant(MUCAdmin.Item item) {
        jid = item.getJid();
        affiliation = item.getAffiliation();
        role = item.getRole();
        nick = item.getNick();
    }

    public String getJid() {
        return jid;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public String getRole() {
        return role;
    }

    public String getNick() {
        return nick;
    }
}
