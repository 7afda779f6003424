// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack;

public class SmackConfiguration {

    /** Milliseconds to wait for the reply to a request. */
    public static int getPacketReplyTimeout() {
        return 5000;
    }
}
