// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack.packet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An extension with no class of its own: its name, namespace and attribute values.
 */
public class DefaultPacketExtension implements PacketExtension {
    private final String elementName;
    private final String namespace;
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public DefaultPacketExtension(String elementName, String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    public String getElementName() {
        return elementName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, String value) {
        values.put(name, value);
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<").append(elementName)
                .append(Packet.attribute("xmlns", namespace));
        for (Map.Entry<String, String> value : values.entrySet()) {
            buf.append(Packet.attribute(value.getKey(), value.getValue()));
        }
        return buf.append("/>").toString();
    }
}
