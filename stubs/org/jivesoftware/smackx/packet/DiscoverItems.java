// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/** A service discovery items query (XEP-0030), and its answer. */
public class DiscoverItems extends IQ {
    public static final String NAMESPACE = "http://jabber.org/protocol/disco#items";
    private final List<Item> items = new ArrayList<Item>();
    private String node;

    public void setNode(String node) {
        this.node = node;
    }

    public void addItem(Item item) {
        items.add(item);
    }

    /**
     * Smack hands out the iterator of an unmodifiable list, whose remove throws; remove on this
     * one takes the item out of the query.
     */
    public Iterator<Item> getItems() {
        return items.iterator();
    }

    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query").append(attribute("xmlns", NAMESPACE))
                .append(attribute("node", node)).append(">");
        for (Item item : items) {
            buf.append("<item").append(attribute("jid", item.getEntityID()))
                    .append(attribute("name", item.getName())).append("/>");
        }
        return buf.append("</query>").toString();
    }

    public static class Item {
        private final String entityID;
        private String name;

        public Item(String entityID) {
            this.entityID = entityID;
        }

        public String getEntityID() {
            return entityID;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
