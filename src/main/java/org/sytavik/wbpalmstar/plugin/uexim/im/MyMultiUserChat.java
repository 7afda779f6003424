/*
 * Extends Smack's MultiUserChat to remember join parameters, keep at most one listener of each
 * kind, and send custom IQ requests to the room. join stores the nickname, password, history and
 * timeout in a GroupJoinInfo so that performJoinAction can repeat the join later. The custom
 * requests share one pattern: build an IQ addressed to the room, register a collector filtered by
 * the packet ID, send the IQ, wait for the reply, and cancel the collector. No reply or an error
 * reply becomes an XMPPException, except in revokeMessage, which maps error replies to codes.
 * leave and destroy also run the base class cleanup.
 */
package org.sytavik.wbpalmstar.plugin.uexim.im;

import android.text.TextUtils;
import android.util.Log;

import java.util.Date;
import java.util.Iterator;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCUser;
import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexim.IMConfig;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.MUCHistoryMessage;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.MUCMessageRevoke;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.MemberMUCAdmin;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;

public class MyMultiUserChat extends MultiUserChat {
    public static final String TAG = "MyMultiUserChat";
    /**
     * Null until the first join or setGroupJoinInfo call; performJoinAction does nothing while it
     * is null.
     */
    private GroupJoinInfo groupJoinInfo = null;
    /**
     * Connection used to send the custom IQs and to register the config-change listener directly.
     */
    private Connection conn = null;
    /**
     * These three fields hold the listener currently registered for each kind, so the add methods
     * can remove it before adding its replacement.
     */
    private PacketListener listener = null;
    private PacketListener presencePacketListener = null;
    private PacketListener roomConfigChangeListener = null;

    public MyMultiUserChat(Connection conn, String room) {
        super(conn, room);
        this.conn = conn;
    }

    public void setGroupJoinInfo(GroupJoinInfo groupJoinInfo) {
        this.groupJoinInfo = groupJoinInfo;
    }

    public GroupJoinInfo getGroupJoinInfo() {
        return groupJoinInfo;
    }

    /**
     * Returns early when the room is already joined under the same nickname. In that case a new
     * password, history or timeout is ignored. Otherwise the parameters are stored before the base
     * join, so they are kept even if that join throws. Because the method is synchronized, it
     * cannot interleave with leave on the same instance.
     */
    public synchronized void join(String nickName, String pwd, DiscussionHistory history,
                                  long timeout) throws XMPPException {
        if (groupJoinInfo == null) {
            groupJoinInfo = new GroupJoinInfo();
        } else {
            if (this.isJoined()) {
                String oldNickName = groupJoinInfo.getNickname();
                if (oldNickName != null && oldNickName.equals(nickName)) {
                    Log.i("uexIM_MyMultiUserChat", "isJoined -- > " + getRoom());
                    return;
                }
            }
        }
        groupJoinInfo.setNickname(nickName);
        groupJoinInfo.setPsw(pwd);
        groupJoinInfo.setHistory(history);
        groupJoinInfo.setTimeOut(timeout);
        BDebug.i(TAG, "join(): nickName" + nickName + " group:" + getRoom());
        super.join(nickName, pwd, history, timeout);
    }

    public boolean isAddMessageListener() {
        return listener != null ? true : false;
    }

    /**
     * Replaces the listener rather than adding a second one: any listener set earlier through this
     * method is removed first. addParticipantListener below follows the same rule.
     */
    public void addMessageListener(PacketListener listener) {
        if (this.listener == null) {
            super.addMessageListener(listener);
            this.listener = listener;
        } else {
            super.removeMessageListener(this.listener);
            super.addMessageListener(listener);
            this.listener = listener;
        }
    }

    public void addParticipantListener(PacketListener presencePacketListener) {
        if (this.presencePacketListener == null) {
            super.addParticipantListener(presencePacketListener);
            this.presencePacketListener = presencePacketListener;
        } else {
            super.removeParticipantListener(this.presencePacketListener);
            super.addParticipantListener(presencePacketListener);
            this.presencePacketListener = presencePacketListener;
        }
    }

    /**
     * The filter accepts only groupchat messages sent from this room that carry a muc#user
     * extension with a status element. The listener is registered on the connection itself and is
     * tracked in the inherited connectionListeners list. As with the other add methods, an earlier
     * listener is removed first.
     */
    public void addRoomConfigChangeListener(PacketListener configChangeListener) {
        PacketFilter packetFilter = new PacketFilter() {

            public boolean accept(Packet packet) {
                if (!(packet instanceof Message)) {
                    return false;
                }
                Message msg = (Message) packet;
                if (!msg.getType().equals(Message.Type.groupchat)) {
                    return false;
                }
                // Case-insensitive prefix match, so a sender such as room@service/nick is accepted
                // for the room room@service.
                if (getRoom() == null || !packet.getFrom().toLowerCase()
                        .startsWith(getRoom().toLowerCase())) {
                    return false;
                }
                MUCUser mucUser = (MUCUser) packet.getExtension("x",
                        "http://jabber.org/protocol/muc#user");
                if (mucUser == null) {
                    return false;
                }

                // Passes only when the muc#user extension carries a status element; a bare
                // extension is rejected.
                return mucUser.getStatus() == null ? false : true;
            }
        };
        if (roomConfigChangeListener == null) {
            conn.addPacketListener(configChangeListener, packetFilter);
            connectionListeners
                    .add(configChangeListener);
            roomConfigChangeListener = configChangeListener;
        } else {
            conn.removePacketListener(roomConfigChangeListener);
            connectionListeners.remove(roomConfigChangeListener);
            conn.addPacketListener(configChangeListener, packetFilter);
            connectionListeners
                    .add(configChangeListener);
            roomConfigChangeListener = configChangeListener;
        }

    }

    /**
     * Repeats the join with the stored parameters. Since join returns early when the room is
     * already joined under the same nickname, calling this while joined does nothing. Failures are
     * only printed. The logged GroupJoinInfo masks the password through its toString.
     */
    public void performJoinAction() {
        if (groupJoinInfo != null) {
            try {
                join(groupJoinInfo.getNickname(), groupJoinInfo.getPsw(),
                        groupJoinInfo.getHistory(), groupJoinInfo.getTimeOut());
                BDebug.e(TAG, "performJoinAction()--------->" + groupJoinInfo);
            } catch (XMPPException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isConnected() {
        return conn != null && conn.isConnected();
    }

    /**
     * Asks the room for its stored messages: forward is a time in milliseconds since the epoch,
     * wrapped in a Date, and maxCount limits the number of stanzas. The method waits a fixed 10000
     * ms, not the configured reply timeout, and returns the raw reply IQ.
     */
    public IQ getHistoryMessage(long forward, int maxCount) throws XMPPException {
        MUCHistoryMessage iq = new MUCHistoryMessage();
        iq.setTo(getRoom());
        iq.setType(IQ.Type.GET);
        MUCHistoryMessage.History history = new MUCHistoryMessage.History();
        history.setForward(new Date(forward));
        history.setMaxStanzas(maxCount);
        iq.addExtension(history);
        IQ result = null;
        PacketFilter responseFilter = new PacketIDFilter(iq.getPacketID());
        // The collector is created before the packet is sent, so a reply that arrives quickly is
        // still caught.
        PacketCollector response = conn.createPacketCollector(responseFilter);
        conn.sendPacket(iq);
        result = (IQ) response.nextResult(10000);
        // Cancelling removes the collector from the connection on both the success path and the
        // no-reply path; if the reply is an error, the exception is thrown after the cancel.
        response.cancel();
        if (result == null) {
            throw new XMPPException("No response from server.");
        } else if (result.getError() != null) {
            throw new XMPPException(result.getError());
        }
        LogUtils.i("uexIM_MyMultiUserChat", "" + result.toXML());
        return result;
    }

    /**
     * Returns 0 on success. An error reply becomes a code, matched on the exact message text: 2
     * for the two-minute limit, 3 for already revoked, 4 for not found, 5 for an unsupported
     * operation, and 1 for any other text. For example, the text "The message has been revoked"
     * gives 3. The method throws only when no reply arrives within 10 s.
     */
    public int revokeMessage(String revokeId) throws XMPPException {
        MUCMessageRevoke iq = new MUCMessageRevoke();
        iq.setTo(getRoom());
        iq.setType(IQ.Type.SET);
        MUCMessageRevoke.Item item = new MUCMessageRevoke.Item();
        item.setRevokeid(revokeId);
        item.setReason(null);
        iq.addItem(item);
        IQ result = null;
        PacketFilter responseFilter = new PacketIDFilter(iq.getPacketID());
        PacketCollector response = conn.createPacketCollector(responseFilter);
        conn.sendPacket(iq);
        result = (IQ) response.nextResult(10000);
        response.cancel();
        if (result == null) {
            throw new XMPPException("No response from server.");
        }
        if (result.getError() != null) {
            String message = result.getError().getMessage();
            // 1 未知错误
            int errorCode = 1;
            if ("The revoked message more than 2 minutes".equals(message)) {
                // 撤回消息已经超过两分钟，无法撤回
                errorCode = 2;
            } else if ("The message has been revoked".equals(message)) {
                // 该消息已经被撤回，无需再次执行
                errorCode = 3;
            } else if ("The revoked message does not exist".equals(message)) {
                // 需要撤回的消息不存在
                errorCode = 4;
            } else if ("not support operation get".equals(message)) {
                // 服务端版本过低，不支持该机制
                errorCode = 5;
            }
            return errorCode;
        }
        return 0;
    }

    /**
     * If the base destroy throws, the cleanup call after it is skipped.
     */
    @Override
    public void destroy(String reason, String alternateJID) throws XMPPException {
        super.destroy(reason, alternateJID);
        super.cleanup();
    }

    @Override
    public synchronized void leave() {
        super.leave();
        super.cleanup();
    }


    /**
     * Sends a disco#items request to the service named "muc." plus the configured server name,
     * with fromUser as the node. Returns the listed items, or null if the request fails.
     */
    public static Iterator<DiscoverItems.Item> getAllJoinedRooms(Connection connection, String fromUser) {
        Iterator<DiscoverItems.Item> iterator = null;
        try {
            DiscoverItems discoverItems = ServiceDiscoveryManager
                    .getInstanceFor(connection).discoverItems(
                            "muc." + IMConfig.SERVER_NAME, fromUser);
            iterator = discoverItems.getItems();
        } catch (XMPPException e) {
            e.printStackTrace();
        }
        return iterator;
    }

    /**
     * Sends an admin GET to the room. A non-empty affiliation adds one item that narrows the
     * query; with a null or empty affiliation, the query carries no item. The method waits for the
     * configured reply timeout.
     */
    public Iterator<MUCAdmin.Item> getAllRoomUser(String affiliation) throws XMPPException {
        MUCAdmin iq = new MUCAdmin();
        iq.setTo(getRoom());
        iq.setType(IQ.Type.GET);
        if (!TextUtils.isEmpty(affiliation)) {
            MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
            iq.addItem(item);
        }
        MUCAdmin result = null;
        PacketFilter responseFilter = new PacketIDFilter(iq.getPacketID());
        PacketCollector response = conn.createPacketCollector(responseFilter);
        conn.sendPacket(iq);
        result = (MUCAdmin) response.nextResult(SmackConfiguration
                .getPacketReplyTimeout());
        response.cancel();
        if (result == null) {
            throw new XMPPException("No response from server.");
        } else if (result.getError() != null) {
            throw new XMPPException(result.getError());
        }
        Iterator<MUCAdmin.Item> iterator = result.getItems();
        return iterator;
    }

    /**
     * Checks the locally known occupants first and queries the server with a MemberMUCAdmin
     * request only if the node is not found there. If the reply holds several items, the last one
     * wins; if it holds none, the method returns null.
     */
    public Occupant getOccupantByJid(String node) throws XMPPException {
        Occupant occupant = super.getOccupant(node);
        if (occupant == null) {
            MemberMUCAdmin iq = new MemberMUCAdmin();
            iq.setTo(getRoom());
            iq.setType(IQ.Type.GET);
            iq.setNode(node);

            MUCAdmin result = null;
            PacketFilter responseFilter = new PacketIDFilter(iq.getPacketID());
            PacketCollector response = conn.createPacketCollector(responseFilter);
            conn.sendPacket(iq);
            result = (MUCAdmin) response.nextResult(SmackConfiguration
                    .getPacketReplyTimeout());
            response.cancel();
            if (result == null) {
                throw new XMPPException("No response from server.");
            } else if (result.getError() != null) {
                throw new XMPPException(result.getError());
            }
            Iterator<MUCAdmin.Item> iterator = result.getItems();
            while (iterator.hasNext()) {
                MUCAdmin.Item item = iterator.next();
                occupant = new Occupant(item);
            }
        }
        return occupant;
    }

    /**
     * Runs the base cleanup without leaving or destroying the room.
     */
    public void clear() {
        super.cleanup();
    }

    /**
     * Holds the arguments of the most recent join so that performJoinAction can replay them;
     * timeOut stays 0 until it is set.
     */
    public static class GroupJoinInfo {
        private String nickname;
        private String psw;
        private DiscussionHistory history;
        private long timeOut;

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getPsw() {
            return psw;
        }

        public void setPsw(String psw) {
            this.psw = psw;
        }

        public DiscussionHistory getHistory() {
            return history;
        }

        public void setHistory(DiscussionHistory history) {
            this.history = history;
        }

        public long getTimeOut() {
            return timeOut;
        }

        public void setTimeOut(long timeOut) {
            this.timeOut = timeOut;
        }

        @Override
        public String toString() {
            // The password is masked because this string is written to the log
            return " nickName:" + nickname + " pwd:" + (psw == null ? null : "***") + "  history:"
                    + history + " timeOut:" + timeOut;
        }

    }

}
