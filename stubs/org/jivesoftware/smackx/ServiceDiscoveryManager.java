// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smackx;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.SyncPacketSend;
import org.jivesoftware.smackx.packet.DiscoverItems;

/** Asks XMPP entities what they hold (XEP-0030). One per connection. */
public class ServiceDiscoveryManager {
    private static final Map<Connection, ServiceDiscoveryManager> instances =
            new WeakHashMap<Connection, ServiceDiscoveryManager>();
    private final Connection connection;

    /**
     * Unlike Smack's manager, which hooks itself to the connection and answers the discovery
     * requests of other entities, this one registers no listener and only asks.
     */
    private ServiceDiscoveryManager(Connection connection) {
        this.connection = connection;
    }

    public static synchronized ServiceDiscoveryManager getInstanceFor(Connection connection) {
        ServiceDiscoveryManager manager = instances.get(connection);
        if (manager == null) {
            manager = new ServiceDiscoveryManager(connection);
            instances.put(connection, manager);
        }
        return manager;
    }

    public DiscoverItems discoverItems(String entityID, String node) throws XMPPException {
        DiscoverItems request = new DiscoverItems();
        request.setType(IQ.Type.GET);
        request.setTo(entityID);
        request.setNode(node);
        return (DiscoverItems) SyncPacketSend.getReply(connection, request,
                new PacketIDFilter(request.getPacketID()), SmackConfiguration.getPacketReplyTimeout());
    }
}
