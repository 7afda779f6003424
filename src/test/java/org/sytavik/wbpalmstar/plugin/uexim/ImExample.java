/*
 * Logs two accounts in through IMTool and joins both to one room. The first then sends a JSON
 * group message whose calls name the second. The second account's listener parses and stores each
 * room message, and the newest stored message becomes a recent list row that is printed as JSON.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.content.Context;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatUser;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.im.IMTool;
import org.sytavik.wbpalmstar.plugin.uexim.im.MyMultiUserChat;

/**
 * Does the host's part: two accounts meet in a room, one @-mentions the other, and the other's
 * recent conversation list is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ImExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EUExUtil.init(context);
        // Must be set before logging in, because IMTool.login connects to SERVER_NAME; the room
        // sits on its muc. subdomain.
        IMConfig.SERVER_NAME = "example.im";
        IMConfig.SERVER_IP = "127.0.0.1";
        String room = "team@muc." + IMConfig.SERVER_NAME;

        Connection alice = IMTool.login("alice", "secret");
        // Each login replaces IMTool's current connection, so both Connection objects are kept
        // here.
        Connection bob = IMTool.login("bob", "secret");
        new MyMultiUserChat(alice, room).join("alice", null, null, 5000);
        MyMultiUserChat bobRoom = new MyMultiUserChat(bob, room);
        GroupMsgDao bobStore = new GroupMsgDao(context, "team");
        AtomicReference<GroupMsg> arrived = new AtomicReference<GroupMsg>();
        // Registered before bob joins. Each arriving message is parsed once, kept in arrived for
        // the mention check, and stored in the team table.
        bobRoom.addMessageListener(packet -> {
            arrived.set(MessageFactory.parseGroupMsg((Message) packet));
            bobStore.addGroupMsg(arrived.get());
        });
        bobRoom.join("bob", null, null, 5000);

        GroupMsg sent = MessageFactory.getInstance().createSendGroupTextMsg("team", "alice", "@bob lunch at noon?");
        // The msgId also becomes the packet id, as in ImTestSupport.groupMessage.
        sent.setMsgId(MessageFactory.randomMsgId());
        sent.setRoomName("Team");
        JSONObject body = JsonUtil.createSendGroupMessageBodyJson(sent).put(JsonUtil.JK_CONTENT, sent.getContent());
        Message message = new Message(room, Message.Type.groupchat);
        message.setPacketID(sent.getMsgId());
        message.setBody(body.toString());
        // Type more names each caller; bob's full user is added as the one caller.
        message.setCalls(new Message.Calls("more"));
        message.getCalls().addCall(bob.getUser());
        alice.sendPacket(message);

        GroupMsg last = bobStore.getRecentGroupMsgList(1).get(0);
        ChatUser conversation = new ChatUser();
        conversation.setImID("team");
        conversation.setUsername(last.getRoomName());
        conversation.setRoomName(last.getRoomName());
        // Any value but 1 marks a group conversation.
        conversation.setMessageType(2);
        conversation.setLastMsgType(last.getType());
        conversation.setLastMsgContent(last.getContent());
        conversation.setLastMsgTime(last.getCreateTime());
        conversation.setAtCaller(last.getAtCaller());
        // Only a mention that calls bob sets callerMsgId, which the list shows as a [Mentioned
        // you] prefix.
        conversation.setCallerMsgId(arrived.get().getAtCaller().isCallMe() ? last.getMsgId() : null);
        System.out.println(JsonUtil.combineChatListWithLastMsgJson(
                Collections.singletonList(conversation), context).toString(2));
    }
}
