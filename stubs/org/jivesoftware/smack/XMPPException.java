// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.XMPPError;

public class XMPPException extends Exception {
    private XMPPError error;

    public XMPPException(String message) {
        super(message);
    }

    public XMPPException(XMPPError error) {
        super(error.getMessage());
        this.error = error;
    }

    public XMPPError getXMPPError() {
        return error;
    }
}
