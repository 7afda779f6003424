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
class ImTestSupport {
    final String service;
    final String room;

    ImTestSupport(String service) {
        this.service = service;
        this.room = "team@muc." + service;
        IMConfig.SERVER_NAME = service;
    }

    Connection login(String account) throws Exception {
        return IMTool.login(account, "secret");
    }

    MyMultiUserChat join(Connection connection, String nick) throws Exception {
        MyMultiUserChat chat = new MyMultiUserChat(connection, room);
        chat.join(nick, null, null, 5000);
        return chat;
    }

    /** A group message in the form the web side sends: its JSON body and its msgId as packet id. */
    Message groupMessage(String msgId, String content) {
        Message message = new Message(room, Message.Type.groupchat);
        message.setPacketID(msgId);
        message.setBody("{\"msgType\":1,\"msgId\":\"" + msgId + "\",\"content\":\"" + content + "\"}");
        return message;
    }

    static BlockingQueue<Packet> queue() {
        return new LinkedBlockingQueue<Packet>();
    }

    static Message next(BlockingQueue<Packet> queue) throws InterruptedException {
        return (Message) queue.poll(1, TimeUnit.SECONDS);
    }
}
