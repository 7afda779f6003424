// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack.packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.util.StringUtils;

/**
 * An XMPP stanza: id, addresses, error and extensions.
 */
public abstract class Packet {
    private static final AtomicLong ids = new AtomicLong();
    private String packetID = "pkt" + ids.incrementAndGet();
    private String to;
    private String from;
    private XMPPError error;
    private final List<PacketExtension> extensions = new CopyOnWriteArrayList<PacketExtension>();

    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public XMPPError getError() {
        return error;
    }

    public void setError(XMPPError error) {
        this.error = error;
    }

    public List<PacketExtension> getExtensions() {
        return extensions;
    }

    public PacketExtension getExtension(String elementName, String namespace) {
        for (PacketExtension extension : extensions) {
            if (extension.getElementName().equals(elementName)
                    && extension.getNamespace().equals(namespace)) {
                return extension;
            }
        }
        return null;
    }

    public void addExtension(PacketExtension extension) {
        extensions.add(extension);
    }

    public abstract String toXML();

    /** The element's opening tag with id, to, from and the given type. */
    protected String openTag(String element, Object type) {
        return "<" + element + attribute("id", packetID) + attribute("to", to)
                + attribute("from", from) + attribute("type", type) + ">";
    }

    /** The extensions and the error, as they stand inside the element. */
    protected String getExtensionsXML() {
        StringBuilder buf = new StringBuilder();
        for (PacketExtension extension : extensions) {
            buf.append(extension.toXML());
        }
        if (error != null) {
            buf.append(error.toXML());
        }
        return buf.toString();
    }

    /** name="value", escaped, with a leading space; nothing for a null value. */
    public static String attribute(String name, Object value) {
        return value == null ? "" : " " + name + "=\"" + StringUtils.escapeForXML(value.toString()) + "\"";
    }
}
