// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack.packet;

public class Presence extends Packet {
    private final Type type;

    public Presence(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public String toXML() {
        return openTag("presence", type) + getExtensionsXML() + "</presence>";
    }

    public enum Type {
        available, unavailable, error
    }
}
