// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack.packet;

/**
 * An info/query stanza; a subclass writes its child element.
 */
public abstract class IQ extends Packet {
    private Type type = Type.GET;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /** The child element, or null for none. */
    public abstract String getChildElementXML();

    public String toXML() {
        String child = getChildElementXML();
        String error = getError() == null ? "" : getError().toXML();
        return openTag("iq", type) + (child == null ? "" : child) + error + "</iq>";
    }

    public enum Type {
        GET, SET, RESULT, ERROR;

        public String toString() {
            return name().toLowerCase();
        }
    }
}
