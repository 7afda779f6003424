/*
 * Exercises MyMultiUserChat against the in-memory XMPP server: joining, leaving and rejoining,
 * listener replacement, discovery of rooms and members, occupant lookup, destroying, revoking and
 * history. The login helper builds one ImTestSupport per test on its first call and reuses it, so
 * every account in a test shares one server and one room. Room messages reach the tests through
 * the arrived queue, fed by a room message listener.
 */
package org.sytavik.wbpalmstar.plugin.uexim.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.plugin.uexim.ImTestSupport;
import org.sytavik.wbpalmstar.plugin.uexim.MessageFactory;

import xmppserver.XmppServer;

@RunWith(RobolectricTestRunner.class)
public class MyMultiUserChatTest {
    /**
     * A new queue for each test instance, so each test starts with it empty.
     */
    private final BlockingQueue<Packet> arrived = ImTestSupport.queue();

    private ImTestSupport im;

    private String room;

    /**
     * The first call fixes the service and room; later calls ignore their service argument.
     */
    private Connection login(String service, String account) throws Exception {
        if (im == null) {
            im = new ImTestSupport(service);
            room = im.room;
        }
        return im.login(account);
    }

    private MyMultiUserChat join(Connection connection, String nick) throws Exception {
        return im.join(connection, nick);
    }

    /**
     * The id is also used as the body, so the history XML can be searched by id.
     */
    private void send(Connection connection, String msgId) {
        connection.sendPacket(im.groupMessage(msgId, msgId));
    }

    private Message next() throws InterruptedException {
        return ImTestSupport.next(arrived);
    }

    @Test
    public void roomIsJoinedOnceRejoinedAndKeepsOneMessageListener() throws Exception {
        Connection alice = login("join.im", "alice");
        MyMultiUserChat bobRoom = join(login("join.im", "bob"), "bob");
        List<Packet> presences = new ArrayList<Packet>();
        bobRoom.addParticipantListener(presences::add);
        MyMultiUserChat aliceRoom = join(alice, "alice");
        // Calling join again while already joined sends no new presence, so bob has seen only one,
        // from alice's first join.
        aliceRoom.join("alice", null, null, 5000);
        assertEquals(1, presences.size());

        aliceRoom.leave();
        assertFalse(aliceRoom.isJoined());
        // performJoinAction rejoins. The leave and the rejoin each reach bob, taking the count
        // from 1 to 3.
        aliceRoom.performJoinAction();
        assertTrue(aliceRoom.isJoined());
        assertEquals(3, presences.size());

        List<Packet> replaced = new ArrayList<Packet>();
        bobRoom.addMessageListener(replaced::add);
        // The second addMessageListener replaces the first. m1 reaches only the arrived queue,
        // exactly once, and the replaced list stays empty.
        bobRoom.addMessageListener(arrived::add);
        send(alice, "m1");
        assertEquals("m1", next().getPacketID());
        assertNull(arrived.poll());
        assertEquals(0, replaced.size());
    }

    @Test
    public void roomsMembersAndOccupantsAreFoundAndOnlyTheOwnerDestroys() throws Exception {
        MyMultiUserChat aliceRoom = join(login("members.im", "alice"), "alice");
        Connection bob = login("members.im", "bob");
        MyMultiUserChat bobRoom = join(bob, "bob");
        // carol stays a member but leaves, so she is not present in the room.
        join(login("members.im", "carol"), "carol").leave();

        // Only the one shared room is listed for bob.
        Iterator<DiscoverItems.Item> rooms = MyMultiUserChat.getAllJoinedRooms(bob, "bob");
        assertEquals(room, rooms.next().getEntityID());
        assertFalse(rooms.hasNext());
        List<String> members = new ArrayList<String>();
        for (Iterator<MUCAdmin.Item> items = aliceRoom.getAllRoomUser("member"); items.hasNext(); ) {
            members.add(items.next().getJid());
        }
        // The member list includes carol even though she left. It does not include alice, who is
        // able to destroy the room below.
        assertEquals(Arrays.asList("bob@members.im", "carol@members.im"), members);

        // The lookup takes a bare account name. A present occupant reports its nickname and role.
        Occupant present = aliceRoom.getOccupantByJid("bob");
        assertEquals(Arrays.asList("bob", "participant"), Arrays.asList(present.getNick(), present.getRole()));
        // An absent member is built from the affiliation list, with a full address, affiliation
        // member and role none.
        Occupant absent = aliceRoom.getOccupantByJid("carol");
        assertEquals(Arrays.asList("carol@members.im", "member", "none"),
                Arrays.asList(absent.getJid(), absent.getAffiliation(), absent.getRole()));
        assertNull(aliceRoom.getOccupantByJid("nobody"));

        try {
            // A member's destroy fails with an XMPPException whose message is "forbidden".
            bobRoom.destroy("bye", null);
            fail("a member destroyed the room");
        } catch (XMPPException expected) {
            assertEquals("forbidden", expected.getMessage());
        }
        // The owner's destroy takes bob out of the room, and the room drops from bob's list of
        // rooms.
        aliceRoom.destroy("bye", null);
        assertFalse(bobRoom.isJoined());
        assertFalse(MyMultiUserChat.getAllJoinedRooms(bob, "bob").hasNext());
    }

    @Test
    public void revokeAnswersEachCaseAndTellsTheRoom() throws Exception {
        Connection alice = login("revoke.im", "alice");
        MyMultiUserChat aliceRoom = join(alice, "alice");
        // bob's listener is attached before he joins, so r1 and the revoke notice both reach the
        // queue.
        MyMultiUserChat bobRoom = new MyMultiUserChat(login("revoke.im", "bob"), room);
        bobRoom.addMessageListener(arrived::add);
        bobRoom.join("bob", null, null, 5000);
        send(alice, "r1");
        // Drops r1 from the queue so the next packet taken is the revoke notice.
        next();

        // Results traced in order: 0 for the first revoke, whose notice parses to type -1; 3 for
        // revoking it again; 4 for an unknown id; and 2 for a message three minutes old.
        assertEquals(0, aliceRoom.revokeMessage("r1"));
        assertEquals(-1, MessageFactory.parseGroupMsg(next()).getType());
        assertEquals(3, aliceRoom.revokeMessage("r1"));
        assertEquals(4, aliceRoom.revokeMessage("unknown"));
        send(alice, "r2");
        // Moves the server clock ahead by 180,000 ms, so r2 counts as three minutes old.
        XmppServer.get("revoke.im").advanceClock(3 * 60 * 1000);
        assertEquals(2, aliceRoom.revokeMessage("r2"));
    }

    @Test
    public void historyHoldsTheNewestMessagesBeforeForward() throws Exception {
        Connection alice = login("history.im", "alice");
        MyMultiUserChat aliceRoom = join(alice, "alice");
        send(alice, "h1");
        send(alice, "h2");
        send(alice, "h3");
        XmppServer.get("history.im").advanceClock(60 * 1000);
        // forward is 30 s ahead on the local clock. The server clock is already 60 s ahead, so h4
        // is stamped after forward while h1 to h3 are stamped before it.
        long forward = System.currentTimeMillis() + 30 * 1000;
        send(alice, "h4");

        // Asks for at most 2 messages before forward, which gives the newest two: h2 and h3.
        String reply = aliceRoom.getHistoryMessage(forward, 2).toXML();
        assertFalse(reply.contains("h1"));
        assertTrue(reply.contains("id=\"h2\"") && reply.contains("id=\"h3\""));
        assertFalse(reply.contains("h4"));
    }
}
