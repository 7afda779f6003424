/*
 * Carries one chat message between the network, the message tables and the JSON sent to the web
 * side, as plain fields with getters and setters. ChatMsgDao fills a fresh instance for each table
 * row, the JsonUtil parsers fill one from a JSON body, and GroupMsg extends it with a sender and a
 * room name. The only derived value is the local file path, built from a caller's directory and
 * the file or content name.
 */
package org.sytavik.wbpalmstar.plugin.uexim.bean;

import android.text.TextUtils;

import java.io.File;

/**
 * A one-to-one chat message, sent or received. For a received message the receiver holds the peer.
 * Send states: 1 sending, 2 sent, 3 failed; message states: 1 unread, 2 read.
 */
public class ChatMsg {
    /**
     * The message kind; in the tests 1 is text, 2 shows as an image, 3 carries a voice file and 4
     * a place.
     */
    private int type;
    /**
     * Read from the _id column of a message table, and used as the packet id of a group message.
     */
    private String msgId;
    private String receiver;
    /**
     * For a place message the JSON output joins latitude and longitude here, such as 39.9,116.4; a
     * body that is not JSON becomes the text content as it is.
     */
    private String content;
    /**
     * ChatMsgDao orders rows by this value to find the newest messages.
     */
    private long createTime;
    /**
     * True only when the is_send_message column holds 1.
     */
    private boolean sendMsg;
    private int sendState;
    private int msgStatus;
    private int voiceStatus;
    /**
     * A stored 1 still shows as 0 in the group list when the file is missing from the chat path.
     */
    private int fileDownloadStatus;
    private String fileKey;
    private String fileName;
    /**
     * The local file of a voice message, taken from voiceUrl of the send JSON, such as /sd/v.amr.
     */
    private String srcPath;
    private boolean originalImage;
    /**
     * Voice length, taken from voiceTime of the send JSON, such as 4.
     */
    private int duration;
    private double longitude;
    private double latitude;
    private String bizCardUid;
    private String chatName;
    private String extraInfo;
    private boolean delayMessage;
    /**
     * Stays null unless a parser or a caller sets it.
     */
    private AtCaller atCaller;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isSendMsg() {
        return sendMsg;
    }

    public void setSendMsg(boolean sendMsg) {
        this.sendMsg = sendMsg;
    }

    public int getSendState() {
        return sendState;
    }

    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public int getVoiceStatus() {
        return voiceStatus;
    }

    public void setVoiceStatus(int voiceStatus) {
        this.voiceStatus = voiceStatus;
    }

    public int getFileDownloadStatus() {
        return fileDownloadStatus;
    }

    public void setFileDownloadStatus(int fileDownloadStatus) {
        this.fileDownloadStatus = fileDownloadStatus;
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public boolean isOriginalImage() {
        return originalImage;
    }

    public void setOriginalImage(boolean originalImage) {
        this.originalImage = originalImage;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getBizCardUid() {
        return bizCardUid;
    }

    public void setBizCardUid(String bizCardUid) {
        this.bizCardUid = bizCardUid;
    }

    public String getChatName() {
        return chatName;
    }

    public void setChatName(String chatName) {
        this.chatName = chatName;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public boolean isDelayMessage() {
        return delayMessage;
    }

    public void setDelayMessage(boolean delayMessage) {
        this.delayMessage = delayMessage;
    }

    public AtCaller getAtCaller() {
        return atCaller;
    }

    public void setAtCaller(AtCaller atCaller) {
        this.atCaller = atCaller;
    }

    /**
     * The local file of this message in dir: named by fileName when set, else by the content.
     */
    public String getFileLocalPath(String dir) {
        // Example: dir /sd/chat with fileName Park gives /sd/chat/Park; with an empty or null
        // fileName the content is used as the name instead.
        return dir + File.separator + (TextUtils.isEmpty(fileName) ? content : fileName);
    }
}
