// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

import xmppserver.XmppServer;

/**
 * A connection to the IM server of a service name: here the in-memory server stand-in.
 */
public class XMPPConnection extends Connection {
    private final String serviceName;
    private XmppServer server;
    private String user;

    public XMPPConnection(String serviceName) {
        this.serviceName = serviceName;
    }

    public void connect() throws XMPPException {
        if (serviceName == null || serviceName.isEmpty()) {
            throw new XMPPException("No service name to connect to.");
        }
        server = XmppServer.get(serviceName);
    }

    public void login(String username, String password) throws XMPPException {
        login(username, password, "Smack");
    }

    /** Signs in; messages kept for the account while it was offline arrive now. */
    public void login(String username, String password, String resource) throws XMPPException {
        if (server == null) {
            throw new XMPPException("Not connected to server.");
        }
        user = username + "@" + serviceName + "/" + resource;
        server.login(this);
    }

    public String getUser() {
        return user;
    }

    public boolean isConnected() {
        return server != null;
    }

    public void sendPacket(Packet packet) {
        if (server == null || user == null) {
            throw new IllegalStateException("Not logged in.");
        }
        packet.setFrom(user);
        server.receive(this, packet);
    }
}
