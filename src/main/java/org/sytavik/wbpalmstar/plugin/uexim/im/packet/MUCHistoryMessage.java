/*
 * Builds the IQ that asks a room for earlier messages. Its body is only the XML of the extensions
 * added to it, so the request carries whatever History is added.
 */
package org.sytavik.wbpalmstar.plugin.uexim.im.packet;

import java.util.Date;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

import static org.jivesoftware.smack.packet.Packet.attribute;

/**
 * Asks a room for its messages: up to maxStanzas of those sent before forward, given by a
 * History extension.
 */
public class MUCHistoryMessage extends IQ {
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#history";

    @Override
    public String getChildElementXML() {
        return getExtensionsXML();
    }

    public static class History implements PacketExtension {
        private Date forward;
        /**
         * Below zero means no limit was set, and the maxstanzas attribute is then given null
         * instead of a number.
         */
        private int maxStanzas = -1;

        public void setForward(Date forward) {
            this.forward = forward;
        }

        public void setMaxStanzas(int maxStanzas) {
            this.maxStanzas = maxStanzas;
        }

        public String getElementName() {
            return "history";
        }

        public String getNamespace() {
            return NAMESPACE;
        }

        /**
         * Writes forward in the XEP-0082 date format; an unset forward is passed to attribute as
         * null.
         */
        public String toXML() {
            return "<history" + attribute("xmlns", NAMESPACE)
                    + attribute("forward", forward == null ? null : StringUtils.formatXEP0082Date(forward))
                    + attribute("maxstanzas", maxStanzas < 0 ? null : maxStanzas) + "/>";
        }
    }
}
