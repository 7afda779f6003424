/*
 * Holds one row of the recent conversation list, which JsonUtil.combineChatListWithLastMsgJson
 * turns into JSON together with the unread counts and names it looks up by imID. Callers fill only
 * what they have, and the tests show the builder supplying the sender and the group's display
 * name.
 */
package org.sytavik.wbpalmstar.plugin.uexim.bean;

/**
 * One conversation of the recent chat list: the peer or group, its last message and its pending
 * @-mention. messageType 1 is a one-to-one chat, any other value a group.
 */
public class ChatUser {
    private String imID;
    private String username;
    /**
     * The tests use 2 for a group.
     */
    private int messageType;
    /**
     * Sets the summary text: in the tests type 2 shows as [Image] whatever lastMsgContent holds.
     */
    private int lastMsgType;
    private String lastMsgContent;
    private long lastMsgTime;
    private int msgStatus;
    private int msgTop;
    /**
     * When a group leaves this unset, the tests show the display name taken from the group's
     * stored announcement.
     */
    private String roomName;
    private String extraInfo;
    /**
     * For a one-to-one conversation the tests show msgSender filled with the imID.
     */
    private String sender;
    /**
     * When set, the tests show the summary prefixed with [Mentioned you], as in [Mentioned
     * you]hey.
     */
    private String callerMsgId;
    private AtCaller atCaller;

    public String getImID() {
        return imID;
    }

    public void setImID(String imID) {
        this.imID = imID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getLastMsgType() {
        return lastMsgType;
    }

    public void setLastMsgType(int lastMsgType) {
        this.lastMsgType = lastMsgType;
    }

    public String getLastMsgContent() {
        return lastMsgContent;
    }

    public void setLastMsgContent(String lastMsgContent) {
        this.lastMsgContent = lastMsgContent;
    }

    public long getLastMsgTime() {
        return lastMsgTime;
    }

    public void setLastMsgTime(long lastMsgTime) {
        this.lastMsgTime = lastMsgTime;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public int getMsgTop() {
        return msgTop;
    }

    public void setMsgTop(int msgTop) {
        this.msgTop = msgTop;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getCallerMsgId() {
        return callerMsgId;
    }

    public void setCallerMsgId(String callerMsgId) {
        this.callerMsgId = callerMsgId;
    }

    public AtCaller getAtCaller() {
        return atCaller;
    }

    public void setAtCaller(AtCaller atCaller) {
        this.atCaller = atCaller;
    }
}
