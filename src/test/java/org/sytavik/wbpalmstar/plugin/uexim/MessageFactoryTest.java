/*
 * Checks how MessageFactory builds sent and received message beans and turns XMPP packets into
 * them. Some tests build Smack Message packets by hand and parse them directly. Others log
 * accounts into an in-memory XMPP server through ImTestSupport, so packets pass through real
 * collectors and room listeners before they are parsed. The preview-text test has to call
 * EUExUtil.init first, because its labels come from string resources. The announcement test also
 * stores the parsed result with GroupAnnouncementDao, which ties parsing to storage.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.MUCUser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupAnnouncementDao;
import org.sytavik.wbpalmstar.plugin.uexim.im.MyMultiUserChat;

import xmppserver.XmppServer;

@RunWith(RobolectricTestRunner.class)
public class MessageFactoryTest {
    /**
     * Robolectric application context, used both for the resource lookup in the preview test and
     * for the announcement DAO.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sentAndReceivedMessagesCarryTheirTypeFieldsAndDefaults() {
        // The arguments are receiver, sender, duration and file path, in that order, as the
        // expected list below confirms.
        GroupMsg voice = MessageFactory.getInstance().createSendGroupVoiceMsg("team", "alice", 7, "v.amr");
        // One list comparison reports every mismatched field at once. The last four values are the
        // defaults a sent voice message starts with: sent flag true, then message status, send
        // state and download status.
        assertEquals(Arrays.asList(3, "team", "alice", 7, "v.amr", true, 2, 3, 2),
                Arrays.asList(voice.getType(), voice.getReceiver(), voice.getSender(), voice.getDuration(),
                        voice.getContent(), voice.isSendMsg(), voice.getMsgStatus(), voice.getSendState(),
                        voice.getFileDownloadStatus()));
        // For a received card, the second argument becomes the content and the third becomes the
        // card uid; the sent flag is false.
        ChatMsg card = MessageFactory.getInstance().createReceiveBizCardMsg("bob", "Carol", "u42");
        assertEquals(Arrays.asList(5, "bob", "Carol", "u42", false, 1, 0),
                Arrays.asList(card.getType(), card.getReceiver(), card.getContent(), card.getBizCardUid(),
                        card.isSendMsg(), card.getMsgStatus(), card.getSendState()));
    }

    @Test
    public void previewTextComesFromTheStringResources() {
        // Must run before getLastestMsgDescByType, which reads its bracketed labels through
        // EUExUtil's string resources.
        EUExUtil.init(context);
        // Type -1 is the revoked type, the same value the revoke test below gets from
        // parseChatMsg. The content "x" is ignored for every non-text type.
        assertEquals("[Revoked]", MessageFactory.getLastestMsgDescByType(-1, "x"));
        assertEquals("[Image]", MessageFactory.getLastestMsgDescByType(2, "x"));
        assertEquals("[Voice]", MessageFactory.getLastestMsgDescByType(3, "x"));
        assertEquals("[Location]", MessageFactory.getLastestMsgDescByType(4, "x"));
        assertEquals("[Card]", MessageFactory.getLastestMsgDescByType(11, "x"));
        assertEquals("[File]", MessageFactory.getLastestMsgDescByType(7, "x"));
        assertEquals("[gif]", MessageFactory.getLastestMsgDescByType(6, "x"));
        // For type 1 the content comes back unchanged instead of as a label.
        assertEquals("hello", MessageFactory.getLastestMsgDescByType(1, "hello"));
        // The mention prefix is joined straight to the text, with no separator.
        assertEquals("[Mentioned you]hello", MessageFactory.getLastestMsgDescAtCallerPrefix("hello"));
    }

    @Test
    public void chatMessageSentOfflineArrivesAtLoginDelayed() throws Exception {
        // Each test uses its own domain, so offline queues and rooms from one test do not reach
        // another.
        ImTestSupport im = new ImTestSupport("offline.im");
        Connection alice = im.login("alice");
        Message sent = new Message("bob@offline.im", Message.Type.chat);
        sent.setBody("{\"msgType\":1,\"msgId\":\"m-1\",\"content\":\"hello\"}");
        alice.sendPacket(sent);
        // A second chat message with no body. It is delivered after the first and parses to null,
        // as the last assertion checks.
        alice.sendPacket(new Message("bob@offline.im", Message.Type.chat));

        XMPPConnection bob = new XMPPConnection("offline.im");
        bob.connect();
        // The collector is created before login, so the messages the server delivers at login are
        // queued instead of missed.
        PacketCollector arrived = bob.createPacketCollector(packet -> packet instanceof Message);
        bob.login("bob", "secret");
        // nextResult waits up to one second. The receiver field holds the sender's bare account
        // name, and isDelayMessage is true because the message was held while bob was offline.
        ChatMsg msg = MessageFactory.parseChatMsg((Message) arrived.nextResult(1000));
        assertEquals(Arrays.asList("m-1", 1, "hello", "alice", true),
                Arrays.asList(msg.getMsgId(), msg.getType(), msg.getContent(), msg.getReceiver(), msg.isDelayMessage()));
        // The body-less packet comes second, in send order, and parseChatMsg returns null for it.
        assertNull(MessageFactory.parseChatMsg((Message) arrived.nextResult(1000)));
    }

    @Test
    public void chatMessageIdFallsBackToThePacketAndRevokeOverridesTheType() {
        Message message = new Message("bob@x.im", Message.Type.chat);
        message.setFrom("alice@x.im/Smack");
        message.setPacketID("pkt-7");
        // The body has no msgId, so the packet ID "pkt-7" is used. For type 2 the content is taken
        // from fileName.
        message.setBody("{\"msgType\":2,\"fileName\":\"p.jpg\"}");
        ChatMsg msg = MessageFactory.parseChatMsg(message);
        assertEquals(Arrays.asList("pkt-7", 2, "p.jpg", false),
                Arrays.asList(msg.getMsgId(), msg.getType(), msg.getContent(), msg.isDelayMessage()));
        // Adding the revoke extension to the same packet makes the parse give type -1, empty
        // content and status 2, whatever msgType the body says.
        message.addExtension(new DefaultPacketExtension("revoke", "urn:xmpp:revoke"));
        msg = MessageFactory.parseChatMsg(message);
        assertEquals(Arrays.asList(-1, "", 2), Arrays.asList(msg.getType(), msg.getContent(), msg.getMsgStatus()));
    }

    @Test
    public void groupMessagesMentioningMeOrAllSetCallMe() throws Exception {
        ImTestSupport im = new ImTestSupport("mention.im");
        Connection alice = im.login("alice");
        im.join(alice, "alice");
        Connection bob = im.login("bob");
        // The room is created and its listener attached before join, so the queue is in place
        // before any room traffic reaches bob.
        MyMultiUserChat bobRoom = new MyMultiUserChat(bob, im.room);
        BlockingQueue<Packet> arrived = ImTestSupport.queue();
        bobRoom.addMessageListener(arrived::add);
        bobRoom.join("bob", null, null, 5000);

        Message more = im.groupMessage("g-1", "hi @bob");
        // With calls type "more", the packet carries full addresses. The parsed caller list keeps
        // only their local parts, in order: "carol", then "bob". isCallMe is expected true because
        // bob's own address is in the list.
        more.setCalls(new Message.Calls("more"));
        more.getCalls().addCall("carol@mention.im");
        more.getCalls().addCall(bob.getUser());
        alice.sendPacket(more);
        GroupMsg msg = MessageFactory.parseGroupMsg(ImTestSupport.next(arrived));
        // The receiver is the room's local name and the sender is the nickname alice joined with.
        assertEquals(Arrays.asList("g-1", "team", "alice", "hi @bob"),
                Arrays.asList(msg.getMsgId(), msg.getReceiver(), msg.getSender(), msg.getContent()));
        assertTrue(msg.getAtCaller().isCallMe());
        assertEquals(Arrays.asList("carol", "bob"), msg.getAtCaller().getCaller());

        Message all = im.groupMessage("g-2", "hi all");
        // Type "all" carries no addresses but still sets isCallMe, and the caller list comes back
        // empty, not null.
        all.setCalls(new Message.Calls("all"));
        alice.sendPacket(all);
        msg = MessageFactory.parseGroupMsg(ImTestSupport.next(arrived));
        assertTrue(msg.getAtCaller().isCallMe());
        assertEquals(Collections.emptyList(), msg.getAtCaller().getCaller());
    }

    @Test
    public void announcementReachesTheRoomConfigListenerAndIsStored() throws Exception {
        ImTestSupport im = new ImTestSupport("notice.im");
        MyMultiUserChat bobRoom = im.join(im.login("bob"), "bob");
        BlockingQueue<Packet> changes = ImTestSupport.queue();
        // The announcement arrives as a room configuration change, so only this listener receives
        // it, not a message listener.
        bobRoom.addRoomConfigChangeListener(changes::add);
        // The server pushes the announcement text for the room, credited to alice's full address.
        XmppServer.get("notice.im").setAnnouncement(im.room, "alice@notice.im", "Meeting at 3");

        GroupMsg notice = MessageFactory.parseGroupMsg(ImTestSupport.next(changes));
        // parseGroupMsg gives an announcement type 13, and reduces the sender to the local part of
        // the address.
        assertEquals(Arrays.asList(13, "alice", "Meeting at 3", "team"),
                Arrays.asList(notice.getType(), notice.getSender(), notice.getContent(), notice.getReceiver()));
        GroupAnnouncementDao announcements = new GroupAnnouncementDao(context);
        // Reading it back under "team" shows that the parsed receiver matches the key the DAO
        // stores by.
        announcements.addGroupAnnouncement(notice);
        assertEquals("Meeting at 3", announcements.getGroupAnnouncement("team").getContent());
    }

    @Test
    public void groupMessageWithAnotherRoomStatusOrNoneGivesNull() {
        Message message = new Message("bob@x.im", Message.Type.groupchat);
        message.setFrom("team@muc.x.im");
        MUCUser user = new MUCUser();
        // parseGroupMsg returns null with this status code, and again once the status is removed.
        // The same packet is reused, so only the status differs between the two checks.
        user.setStatus(new MUCUser.Status("104", null, null));
        message.addExtension(user);
        assertNull(MessageFactory.parseGroupMsg(message));
        user.setStatus(null);
        assertNull(MessageFactory.parseGroupMsg(message));
    }
}
