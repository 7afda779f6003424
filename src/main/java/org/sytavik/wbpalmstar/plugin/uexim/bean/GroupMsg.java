package org.sytavik.wbpalmstar.plugin.uexim.bean;

/**
 * A group chat message: the receiver is the group, the sender its member's nickname.
 */
public class GroupMsg extends ChatMsg {
    private String sender;
    private String roomName;

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }
}
