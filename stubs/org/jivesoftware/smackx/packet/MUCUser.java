// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;

import static org.jivesoftware.smack.packet.Packet.attribute;

/**
 * What a room says of a member (XEP-0045 muc#user): the member's item and a status. Status 175
 * carries a room announcement: its text as value, its setter as jid.
 */
public class MUCUser implements PacketExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#user";
    private MUCAdmin.Item item;
    private Status status;

    public String getElementName() {
        return "x";
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public MUCAdmin.Item getItem() {
        return item;
    }

    public void setItem(MUCAdmin.Item item) {
        this.item = item;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String toXML() {
        return "<x" + attribute("xmlns", NAMESPACE) + ">" + (item == null ? "" : item.toXML())
                + (status == null ? "" : status.toXML()) + "</x>";
    }

    public static class Status {
        private final String code;
        private final String value;
        private final String jid;

        public Status(String code, String value, String jid) {
            this.code = code;
            this.value = value;
            this.jid = jid;
        }

        public String getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }

        public String getJid() {
            return jid;
        }

        public String toXML() {
            return "<status" + attribute("code", code) + attribute("value", value)
                    + attribute("jid", jid) + "/>";
        }
    }
}
