// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smackx.muc;

/** How much of a room's history to receive on joining it; unset leaves it to the server. */
public class DiscussionHistory {
    private int maxStanzas = -1;

    public int getMaxStanzas() {
        return maxStanzas;
    }

    public void setMaxStanzas(int maxStanzas) {
        this.maxStanzas = maxStanzas;
    }
}
