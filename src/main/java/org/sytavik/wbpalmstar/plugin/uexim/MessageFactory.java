/*
 * Builds the ChatMsg and GroupMsg beans used for one-to-one and group messages, and turns incoming
 * Smack Message stanzas into them. Outgoing builders first take the defaults from
 * createSendChatMsg or createSendGroupMsg, then set a numeric type code and that type's fields.
 * The parsers start from the receive shells and let JsonUtil fill fields from the stanza body.
 * They then settle the message ID and the delay, revoke, at-mention and announcement data.
 * getLastestMsgDescByType turns a type code into a one-line description string. Instance methods
 * are reached through the single object from getInstance; the rest are static.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.text.TextUtils;

import java.util.Collection;
import java.util.UUID;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexim.bean.AtCaller;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.im.IMTool;

public class MessageFactory {

    public static final String TAG = "MessageFactory";

    /**
     * Created eagerly when the class loads, so getInstance needs no lock. Every caller shares this
     * one object, which holds no state of its own.
     */
    private static MessageFactory factory = new MessageFactory();

    private MessageFactory() {

    }

    public static MessageFactory getInstance() {

        return factory;
    }

    /**
     * 创建单聊纯文本消息
     */
    public ChatMsg createSendChatMsgText(String receiver, String msg) {
        // Outgoing text uses type code 1, the code for which getLastestMsgDescByType returns the
        // content itself. The base from createSendChatMsg leaves the send state at
        // SEND_STATUS_SEND_FAIL and msgStatus at 2.
        ChatMsg chatMsg = createSendChatMsg();
        chatMsg.setType(1);
        chatMsg.setReceiver(receiver);
        chatMsg.setContent(msg);
        return chatMsg;
    }

    /**
     * 创建群聊纯文本消息
     */
    public GroupMsg createSendGroupTextMsg(String receiver, String sender, String msg) {
        // Group counterpart of createSendChatMsgText, with the same type code 1. It also sets the
        // sender, which the one-to-one builders never set.
        GroupMsg groupMsg = createSendGroupMsg();
        groupMsg.setType(1);
        groupMsg.setReceiver(receiver);
        groupMsg.setSender(sender);
        groupMsg.setContent(msg);
        return groupMsg;
    }

    /**
     * 创建单聊图片消息
     */
    public ChatMsg createSendPhotoMsg(String receiver, String msg) {
        ChatMsg chatMsg = createSendChatMsg();
        // Type 2 is the photo code, and whatever string the caller passes as msg is stored as
        // content. The description for this type ignores that content and uses the localized image
        // string.
        chatMsg.setType(2);
        chatMsg.setReceiver(receiver);
        chatMsg.setContent(msg);
        return chatMsg;
    }

    /**
     * 创建群聊图片消息
     */
    public GroupMsg createSendGroupPhotoMsg(String receiver, String sender, String msg) {
        GroupMsg groupMsg = createSendGroupMsg();
        groupMsg.setType(2);
        groupMsg.setReceiver(receiver);
        groupMsg.setSender(sender);
        groupMsg.setContent(msg);
        return groupMsg;
    }

    /**
     * 创建单聊位置消息
     */
    public ChatMsg createSendLocationMsg(String receiver,
                                         String name,
                                         double longitude,
                                         double latitude) {
        ChatMsg chatMsg = createSendChatMsg();
        // Type 4 keeps the place name in content and the coordinates in their own fields, with no
        // range check. For example, name "Office", longitude 116.4 and latitude 39.9 give content
        // "Office" with both numbers stored unchanged.
        chatMsg.setType(4);
        chatMsg.setReceiver(receiver);
        chatMsg.setContent(name);
        chatMsg.setLongitude(longitude);
        chatMsg.setLatitude(latitude);
        return chatMsg;
    }

    /**
     * 创建群聊位置消息
     */
    public GroupMsg createSendGroupLocationMsg(String receiver,
                                               String sender,
                                               String name,
                                               double longitude,
                                               double latitude) {
        GroupMsg groupMsg = createSendGroupMsg();
        groupMsg.setType(4);
        groupMsg.setReceiver(receiver);
        groupMsg.setSender(sender);
        groupMsg.setContent(name);
        groupMsg.setLongitude(longitude);
        groupMsg.setLatitude(latitude);
        return groupMsg;
    }

    /**
     * 创建单聊语音消息
     */
    public ChatMsg createSendVoiceMsg(String receiver, int duration, String msg) {
        ChatMsg chatMsg = createSendChatMsg();
        // Type 3 for voice. The duration is stored as passed, with no unit conversion and no check
        // for zero or negative values.
        chatMsg.setType(3);
        chatMsg.setReceiver(receiver);
        chatMsg.setContent(msg);
        chatMsg.setDuration(duration);
        return chatMsg;
    }

    /**
     * 创建群聊语音消息
     */
    public GroupMsg createSendGroupVoiceMsg(String receiver, String sender, int duration, String msg) {
        GroupMsg groupMsg = createSendGroupMsg();
        groupMsg.setType(3);
        groupMsg.setReceiver(receiver);
        groupMsg.setSender(sender);
        groupMsg.setContent(msg);
        groupMsg.setDuration(duration);
        return groupMsg;
    }

    /**
     * 创建单聊文件消息
     */
    public ChatMsg createSendFileMsg(String receiver, String msg) {
        ChatMsg chatMsg = createSendChatMsg();
        // Type 7 is the file code. The numbering skips 6, which getLastestMsgDescByType reports as
        // the fixed text [gif].
        chatMsg.setType(7);
        chatMsg.setReceiver(receiver);
        chatMsg.setContent(msg);
        return chatMsg;
    }

    /**
     * 创建群聊文件消息
     */
    public GroupMsg createSendGroupFileMsg(String receiver, String sender, String msg) {
        GroupMsg groupMsg = createSendGroupMsg();
        groupMsg.setType(7);
        groupMsg.setReceiver(receiver);
        groupMsg.setSender(sender);
        groupMsg.setContent(msg);
        return groupMsg;
    }

    /**
     * 创建单聊名片消息
     */
    public ChatMsg createSendBizCardMsg(String receiver, String bizCardName, String bizCardUid) {
        ChatMsg chatMsg = createSendChatMsg();
        // Type 5 stores the card's display name as content and its uid separately. Code that reads
        // only content therefore sees the name, not the uid.
        chatMsg.setType(5);
        chatMsg.setReceiver(receiver);
        chatMsg.setContent(bizCardName);
        chatMsg.setBizCardUid(bizCardUid);
        return chatMsg;
    }

    /**
     * 创建群聊名片消息
     */
    public GroupMsg createSendGroupBizCardMsg(String receiver, String sender, String bizCardName, String bizCardUid) {
        GroupMsg groupMsg = createSendGroupMsg();
        groupMsg.setType(5);
        groupMsg.setReceiver(receiver);
        groupMsg.setSender(sender);
        groupMsg.setContent(bizCardName);
        groupMsg.setBizCardUid(bizCardUid);
        return groupMsg;
    }

    /**
     * 接受的名片消息
     */
    public ChatMsg createReceiveBizCardMsg(String receiver, String bizCardName, String bizCardUid) {
        // Built directly rather than through createSendChatMsg, so sendState and
        // fileDownloadStatus keep whatever ChatMsg starts with. msgStatus 1 and sendMsg false
        // match the shell from createReceiveChatMsg, but sendState is not set to success here as
        // it is there.
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setType(5);
        chatMsg.setReceiver(receiver);
        chatMsg.setContent(bizCardName);
        chatMsg.setBizCardUid(bizCardUid);
        chatMsg.setMsgStatus(1);
        chatMsg.setCreateTime(System.currentTimeMillis());
        chatMsg.setSendMsg(false);
        return chatMsg;
    }

    /**
     * 创建单聊类型11消息
     */
    public ChatMsg createSendTypeElevenMsg(String receiver, String tipMsg) {
        ChatMsg chatMsg = createSendChatMsg();
        // Type 11 shares the card description with type 5 in getLastestMsgDescByType, so its
        // tipMsg content does not appear in that description.
        chatMsg.setType(11);
        chatMsg.setReceiver(receiver);
        chatMsg.setContent(tipMsg);
        return chatMsg;
    }

    /**
     * 创建群聊类型11消息
     */
    public GroupMsg createSendGroupTypeElevenMsg(String receiver, String sender, String tipMsg) {
        GroupMsg groupMsg = createSendGroupMsg();
        groupMsg.setType(11);
        groupMsg.setReceiver(receiver);
        groupMsg.setSender(sender);
        groupMsg.setContent(tipMsg);
        return groupMsg;
    }

    public static String getLastestMsgDescByType(ChatMsg chatMsg) {
        // Delegates with the message's type and content; chatMsg must not be null.
        return getLastestMsgDescByType(chatMsg.getType(), chatMsg.getContent());
    }

    public static String getLastestMsgDescByType(int type, String content) {
        // Every branch, including default, reassigns desc. The result is therefore a localized
        // resource string, the literal [gif], or content, which may itself be null.
        String desc = "";
        switch (type) {
            // -1 is the code that parseChatMsg and parseGroupMsg give to a message carrying a
            // revoke extension.
            case -1:
                desc = EUExUtil.getString("plugin_uex_im_string_revoked");
                break;
            case 1:
                desc = content;
                break;
            case 2:
                desc = EUExUtil.getString("plugin_uex_im_string_image");
                break;
            case 3:
                desc = EUExUtil.getString("plugin_uex_im_string_audio");
                break;
            case 4:
                desc = EUExUtil.getString("plugin_uex_im_string_location");
                break;
            case 5:
                desc = EUExUtil.getString("plugin_uex_im_string_card");
                break;
            case 6:
                desc = "[gif]";
                break;
            case 7:
                desc = EUExUtil.getString("plugin_uex_im_string_file");
                break;
            // Types 9, 10, 12 and 13 return the raw content, just as default does. For example, a
            // type 13 announcement with content "Meeting at 3" yields "Meeting at 3".
            case 9:
                desc = content;
                break;
            case 10:
                desc = content;
                break;
            case 11:
                // Uses the same card resource as type 5.
                desc = EUExUtil.getString("plugin_uex_im_string_card");
                break;
            case 12:
                desc = content;
                break;
            case 13:
                desc = content;
                break;
            default:
                desc = content;
                break;
        }
        return desc;
    }

    public static String getLastestMsgDescAtCallerPrefix(String desc) {
        // Prepends the localized at-mention string to an existing description, with no separator
        // added. For example, the type 1 description "hi" becomes that string followed directly by
        // "hi".
        return EUExUtil.getString("plugin_uex_im_string_at") + desc;
    }

    public static String randomMsgId() {
        // Returns a random 36-character UUID string. Both parsers use it only when neither the
        // JSON body nor the stanza supplies an ID.
        return UUID.randomUUID().toString();
    }

    public static ChatMsg createSendChatMsgByType(int type) {
        // Only the shared defaults and the type are set; receiver, content and type-specific
        // fields are left for the caller.
        ChatMsg chatMsg = createSendChatMsg();
        chatMsg.setType(type);
        return chatMsg;
    }

    public static GroupMsg createSendGroupMsgByType(int type) {
        GroupMsg groupMsg = createSendGroupMsg();
        groupMsg.setType(type);
        return groupMsg;
    }

    public static ChatMsg createSendChatMsg() {
        // Sets the shared outgoing defaults: creation time is now, sendMsg is true, and msgStatus
        // and download status are both 2. The send state starts as SEND_STATUS_SEND_FAIL, so the
        // message counts as failed until its send state is updated.
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setCreateTime(System.currentTimeMillis());
        chatMsg.setSendMsg(true);
        chatMsg.setMsgStatus(2);
        chatMsg.setSendState(JsonUtil.SEND_STATUS_SEND_FAIL);
        chatMsg.setFileDownloadStatus(2);
        return chatMsg;
    }

    public static GroupMsg createSendGroupMsg() {
        // Uses the same defaults as createSendChatMsg, for group messages; keep the two in step
        // when changing either.
        GroupMsg groupMsg = new GroupMsg();
        groupMsg.setCreateTime(System.currentTimeMillis());
        groupMsg.setSendMsg(true);
        groupMsg.setMsgStatus(2);
        groupMsg.setSendState(JsonUtil.SEND_STATUS_SEND_FAIL);
        groupMsg.setFileDownloadStatus(2);
        return groupMsg;
    }

    public static ChatMsg createReceiveChatMsg(String sender) {
        // The conversation partner is stored in the receiver field. Content starts as an empty
        // string rather than null, and the send state is already success.
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setReceiver(sender);
        chatMsg.setCreateTime(System.currentTimeMillis());
        chatMsg.setContent("");
        chatMsg.setMsgStatus(1);
        chatMsg.setSendState(JsonUtil.SEND_STATUS_SEND_SUCCESS);
        chatMsg.setSendMsg(false);
        return chatMsg;
    }

    public static GroupMsg createReceiveGroupMsg(String roomJid, String sender) {
        // parseGroupMsg passes the room's local part as roomJid and the occupant nickname as
        // sender. The nickname therefore sits in sender unless later steps replace it.
        GroupMsg groupMsg = new GroupMsg();
        groupMsg.setSender(sender);
        groupMsg.setReceiver(roomJid);
        groupMsg.setCreateTime(System.currentTimeMillis());
        groupMsg.setContent("");
        groupMsg.setMsgStatus(1);
        groupMsg.setSendState(JsonUtil.SEND_STATUS_SEND_SUCCESS);
        groupMsg.setSendMsg(false);
        return groupMsg;
    }

    public static ChatMsg parseChatMsg(Message message) {
        ChatMsg chatMsg = null;
        String jid = message.getFrom();
        String account = jid.split("@")[0];
        String msgId = message.getPacketID();
        String msg = message.getBody();
        // A stanza with no body makes this method return null, so callers must handle a null
        // result.
        if (msg != null) {
            chatMsg = createReceiveChatMsg(account);
            // JsonUtil's return value replaces the shell, so the fields it reads from the body
            // take the place of the shell defaults.
            chatMsg = JsonUtil.parseReceiveChatMsg(chatMsg, msg);
            // IDs are chosen in order: the one from the body, then the stanza packet ID, then a
            // fresh UUID. Every message returned from here therefore has a non-empty ID.
            if (TextUtils.isEmpty(chatMsg.getMsgId())) {
                if (!TextUtils.isEmpty(msgId)) {
                    chatMsg.setMsgId(msgId);
                } else {
                    chatMsg.setMsgId(MessageFactory.randomMsgId());
                }
            }
            // The delay extension is only recorded as a flag; the creation time stays at the local
            // receive time.
            PacketExtension delayExt = message.getExtension("delay", "urn:xmpp:delay");
            if (delayExt != null) {
                chatMsg.setDelayMessage(true);
            } else {
                chatMsg.setDelayMessage(false);
            }
            PacketExtension revokeExt = message.getExtension("revoke", "urn:xmpp:revoke");
            // Checked after the body is parsed, so a revoke overrides whatever the body held. It
            // sets type -1, empty content, msgStatus and voiceStatus 2, and a successful send
            // state.
            if (revokeExt != null) {
                chatMsg.setType(-1);
                chatMsg.setContent("");
                chatMsg.setMsgStatus(2);
                chatMsg.setVoiceStatus(2);
                chatMsg.setSendState(JsonUtil.SEND_STATUS_SEND_SUCCESS);
            }
        }
        return chatMsg;
    }

    public static GroupMsg parseGroupMsg(Message message) {
        String sender = StringUtils.parseName(message.getFrom());
        String nickName = StringUtils.parseResource(message.getFrom());
        String stamp = message.getStamp();
        String msgId = message.getPacketID();
        String msg = message.getBody();
        GroupMsg groupMsg = MessageFactory.createReceiveGroupMsg(sender, nickName);
        // As in parseChatMsg, the JsonUtil result replaces the shell, and the same three-step ID
        // fallback follows.
        groupMsg = JsonUtil.parseReceiveGroupMsg(groupMsg, msg);
        if (TextUtils.isEmpty(groupMsg.getMsgId())) {
            if (!TextUtils.isEmpty(msgId)) {
                groupMsg.setMsgId(msgId);
            } else {
                groupMsg.setMsgId(MessageFactory.randomMsgId());
            }
        }
        PacketExtension delayExt = message.getExtension("delay", "urn:xmpp:delay");
        if (delayExt != null) {
            groupMsg.setDelayMessage(true);
        } else {
            groupMsg.setDelayMessage(false);
        }
        PacketExtension revokeExt = message.getExtension("revoke", "urn:xmpp:revoke");
        if (revokeExt != null) {
            groupMsg.setType(-1);
            groupMsg.setContent("");
            groupMsg.setMsgStatus(2);
            groupMsg.setVoiceStatus(2);
            groupMsg.setSendState(JsonUtil.SEND_STATUS_SEND_SUCCESS);
        }
        // The calls element drives at-mentions. "more" collects each mentioned local name and sets
        // callMe when one equals the logged-in user's local part. "all" sets callMe outright, and
        // any other type is kept with no callers and callMe left alone.
        Message.Calls calls = message.getCalls();
        if (calls != null) {
            AtCaller atCaller = new AtCaller();
            String type = calls.getType();
            String from = IMTool.getConnection().getUser();
            String fromName = StringUtils.parseName(from);
            if ("more".equals(type)) {
                Collection<Message.Calls.Call> callObj = calls.getCall();
                for (Message.Calls.Call call : callObj) {
                    String caller = StringUtils.parseName(call.getJid());
                    atCaller.addCaller(caller);
                    // For example, when logged in as "bob@host/res", a call list of "alice@host"
                    // and "bob@host" records both names and sets callMe.
                    if (caller.equals(fromName)) {
                        atCaller.setCallMe(true);
                    }
                }
            } else if ("all".equals(type)) {
                atCaller.setCallMe(true);
            }
            atCaller.setType(type);
            groupMsg.setAtCaller(atCaller);
        }
        // Messages carrying a MUC user element are kept only when the status code is 175, which is
        // treated as a group announcement. Any other status, or none, makes this method return null.
        MUCUser user = (MUCUser) message.getExtension("x",
                                                      "http://jabber.org/protocol/muc#user");
        if (user != null) {
            MUCUser.Status status = user.getStatus();
            if (status != null && "175".equals(status.getCode())) {
                // 群公告
                String content = status.getValue();
                // The announcement's author comes from the status JID and replaces the nickname
                // set by createReceiveGroupMsg.
                String from = status.getJid();
                sender = StringUtils.parseName(from);
                groupMsg.setType(13);
                groupMsg.setSender(sender);
                // The stanza packet ID, when there is one, replaces any ID chosen above.
                if (!TextUtils.isEmpty(msgId)) {
                    groupMsg.setMsgId(msgId);
                }
                groupMsg.setContent(content);
                // The stamp is parsed as an XEP-0082 UTC time. If the stamp is missing or fails to
                // parse, the creation time stays at the local receive time.
                if (!TextUtils.isEmpty(stamp)) {
                    try {
                        long time = StringUtils.XEP_0082_UTC_FORMAT.parse(stamp)
                                                                   .getTime();
                        groupMsg.setCreateTime(time);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                groupMsg = null;
            }
        }
        return groupMsg;
    }
}
