// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * An error carried by a stanza: its code and the server's text.
 */
public class XMPPError {
    private final int code;
    private final String message;

    public XMPPError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String toXML() {
        return "<error code=\"" + code + "\"><text>" + StringUtils.escapeForXML(message) + "</text></error>";
    }
}
