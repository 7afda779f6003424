// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smackx.muc;

import org.jivesoftware.smackx.packet.MUCAdmin;

/** A member of a room's member list, described like an occupant. */
public class Affiliate extends Occupant {

    public Affiliate(MUCAdmin.Item item) {
        super(item);
    }
}
