/*
 * Builds the IQ that asks for messages to be revoked: a revoke element in the urn:xmpp:revoke
 * namespace, holding one item for each added Item in the order they were added.
 */
package org.sytavik.wbpalmstar.plugin.uexim.im.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import static org.jivesoftware.smack.packet.Packet.attribute;

/**
 * Asks a room to revoke messages, one Item each.
 */
public class MUCMessageRevoke extends IQ {
    public static final String NAMESPACE = "urn:xmpp:revoke";
    private final List<Item> items = new ArrayList<Item>();

    public void addItem(Item item) {
        items.add(item);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<revoke").append(attribute("xmlns", NAMESPACE)).append(">");
        // An empty list still yields an empty revoke element.
        for (Item item : items) {
            buf.append(item.toXML());
        }
        return buf.append("</revoke>").toString();
    }

    public static class Item {
        private String revokeid;
        private String reason;

        public void setRevokeid(String revokeid) {
            this.revokeid = revokeid;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        /**
         * The reason element appears only when a reason is set, and its text goes through
         * escapeForXML; revokeid becomes the item's id attribute.
         */
        public String toXML() {
            return "<item" + attribute("id", revokeid) + ">"
                    + (reason == null ? "" : "<reason>" + StringUtils.escapeForXML(reason) + "</reason>")
                    + "</item>";
        }
    }
}
