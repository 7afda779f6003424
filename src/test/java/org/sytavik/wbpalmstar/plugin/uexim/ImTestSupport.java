package org.sytavik.wbpalmstar.plugin.uexim;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.sytavik.wbpalmstar.plugin.uexim.im.IMTool;
import org.sytavik.wbpalmstar.plugin.uexim.im.MyMultiUserChat;

/** Signs accounts in on a test's own service and joins them to its room. */
public class ImTestSupport {
    public final String room;

    public ImTestSupport(String service) {
        this.room = "team@muc." + service;
        IMConfig.SERVER_NAME = service;
    }

    public Connection login(String account) throws Exception {
        return IMTool.login(account, "secret");
    }

    public MyMultiUserChat join(Connection connection, String nick) throws Exception {
        MyMultiUserChat chat = new MyMultiUserChat(connection, room);
        chat.join(nick, null, null, 5000);
        return chat;
    }

    /** A group message in the form the web side sends: its JSON body and its msgId as packet id. */
    public Message groupMessage(String msgId, String content) {
        Message message = new Message(room, Message.Type.groupchat);
        message.setPacketID(msgId);
        message.setBody("{\"msgType\":1,\"msgId\":\"" + msgId + "\",\"content\":\"" + content + "\"}");
        return message;
    }

    public static BlockingQueue<Packet> queue() {
        return new LinkedBlockingQueue<Packet>();
    }

    public static Message next(BlockingQueue<Packet> queue) throws InterruptedException {
        return (Message) queue.poll(1, TimeUnit.SECONDS);
    }
}
