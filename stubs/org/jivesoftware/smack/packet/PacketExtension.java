// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack.packet;

public interface PacketExtension {

    String getElementName();

    String getNamespace();

    String toXML();
}
