package org.sytavik.wbpalmstar.plugin.uexim.im.packet;

import org.jivesoftware.smackx.packet.MUCAdmin;

/**
 * Asks a room for the one member whose node (account name) is given.
 */
public class MemberMUCAdmin extends MUCAdmin {
    private String node;

    public void setNode(String node) {
        this.node = node;
    }

    @Override
    public String getChildElementXML() {
        return "<query" + attribute("xmlns", NAMESPACE) + attribute("node", node) + "/>";
    }
}
