/*
 * Keeps the user's messaging privileges as in-memory flags, backed by a JSON string in a private
 * SharedPreferences file. The single instance loads and parses the stored string when it is first
 * built. updatePrivilegeMessage parses a new string and then stores it, so the next instance
 * starts from the same flags. Only the file and voice send/accept flags and the file-size limit
 * come from that JSON. The other flags keep their defaults unless set through their setters or the
 * deprecated combineMessageJson. isEnableLogin and isLimitFileSize each combine several fields
 * into one answer.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivilegeManager {

    private static final String SP_PRIVILEGE_INFO_NAME = "xmpp_privilege_info";

    private static final String SP_KEY_PRIVILEGE_MESSAGE = "PrivilegeMessage";

    private SharedPreferences sp = null;

    private static PrivilegeManager mInstance;

    /**
     * Every permission defaults to allowed, so a missing or unparsable privilege message leaves
     * the user unrestricted.
     */
    private boolean enableNotice = true;//是否允许查看通告
    private boolean enableUpdatePwd = true;//是否允许修改密码
    private boolean enableSaveMessage = true;//是否允许保存聊天记录
    private boolean enableHyperlink = true;//是否允许点击消息链接
    private boolean enableOffLine = true;//是否允许聊天记录离线访问
    private boolean enableAutomaticLeave = true;//是否允许自动离开
    /**
     * -1 means no duration has been set; combineMessageJson falls back to the same value.
     */
    private int duration = -1;//自动离开时长
    private boolean moreEquipmentOnline = true;//是否允许多设备登录
    private boolean enablePush = true;//是否启用手机推送
    private boolean enableFileSizeLimit = false;//是否启用文件大小限制
    /**
     * Held in bytes, with -1 meaning no limit. isLimitFileSize ignores any value that is not
     * positive.
     */
    private long limitSize = -1;//文件大小限制:字节
    private boolean enableEditUser = true;//是否允许编辑个人信息
    private boolean enableAcceptFile = true;//是否允许接收文件
    private boolean enableSendFile = true;//是否允许发送文件
    private boolean enableAcceptVoice = true;//是否允许接收语音
    private boolean enableSendVoice = true;//是否允许发送语音
    private boolean enableAcceptVideo = true;//是否允许接收视频
    private boolean enableSendVideo = true;//是否允许发送视频
    private JSONArray groups = null;//群组id
    private boolean enableLogin = true;//是否允许登录
    /**
     * Entries are compared as whole strings against IMConfig.SERVER_IP, not parsed as address
     * ranges.
     */
    private JSONArray ipRange = null;//允许登录的ip段,当不允许登录时才判断此选项

    private PrivilegeManager(Context context) {
        // The application context is used, so the stored instance does not hold on to the context
        // passed in. The stored message is parsed at once, so the flags reflect the last saved
        // privileges before any caller reads them.
        sp = context.getApplicationContext().getSharedPreferences(
                SP_PRIVILEGE_INFO_NAME, Context.MODE_PRIVATE);
        String privilegeMessage = this.getPrivilegeMessage();
        this.parseMessagePrivilege(privilegeMessage);
    }

    public static PrivilegeManager getInstance(Context context) {
        // Created lazily on the first call. Later calls return the same object and ignore their
        // context argument.
        if (mInstance == null) {
            mInstance = new PrivilegeManager(context);
        }
        return mInstance;
    }

    public boolean savePrivilegeMessage(String privilegeMessage) {
        // commit writes synchronously and returns whether the write succeeded. The in-memory flags
        // are not touched here.
        return sp.edit().putString(SP_KEY_PRIVILEGE_MESSAGE, privilegeMessage).commit();
    }

    public boolean updatePrivilegeMessage(String privilegeMessage) {
        // Parses before saving, so the in-memory flags change even when commit reports false. A
        // malformed string is still saved, while the flags keep their previous values.
        this.parseMessagePrivilege(privilegeMessage);
        return this.savePrivilegeMessage(privilegeMessage);
    }

    public String getPrivilegeMessage() {
        // Returns null when nothing has been saved. The constructor's parse then fails and the
        // defaults stay in place.
        return sp.getString(SP_KEY_PRIVILEGE_MESSAGE, null);
    }

    public boolean isEnableNotice() {
        return enableNotice;
    }

    public void setEnableNotice(boolean enableNotice) {
        this.enableNotice = enableNotice;
    }

    public boolean isEnableUpdatePwd() {
        return enableUpdatePwd;
    }

    public void setEnableUpdatePwd(boolean enableUpdatePwd) {
        this.enableUpdatePwd = enableUpdatePwd;
    }

    public boolean isEnableSaveMessage() {
        return enableSaveMessage;
    }

    public void setEnableSaveMessage(boolean enableSaveMessage) {
        this.enableSaveMessage = enableSaveMessage;
    }

    public boolean isEnableHyperlink() {
        return enableHyperlink;
    }

    public void setEnableHyperlink(boolean enableHyperlink) {
        this.enableHyperlink = enableHyperlink;
    }

    public boolean isEnableOffLine() {
        return enableOffLine;
    }

    public void setEnableOffLine(boolean enableOffLine) {
        this.enableOffLine = enableOffLine;
    }

    public boolean isEnableAutomaticLeave() {
        return enableAutomaticLeave;
    }

    public void setEnableAutomaticLeave(boolean enableAutomaticLeave) {
        this.enableAutomaticLeave = enableAutomaticLeave;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isMoreEquipmentOnline() {
        return moreEquipmentOnline;
    }

    public void setMoreEquipmentOnline(boolean moreEquipmentOnline) {
        this.moreEquipmentOnline = moreEquipmentOnline;
    }

    public boolean isEnablePush() {
        return enablePush;
    }

    public void setEnablePush(boolean enablePush) {
        this.enablePush = enablePush;
    }

    public boolean isEnableFileSizeLimit() {
        return enableFileSizeLimit;
    }

    public void setEnableFileSizeLimit(boolean enableFileSizeLimit) {
        this.enableFileSizeLimit = enableFileSizeLimit;
    }

    public long getLimitSize() {
        return limitSize;
    }

    public void setLimitSize(long limitSize) {
        this.limitSize = limitSize;
    }

    public boolean isEnableEditUser() {
        return enableEditUser;
    }

    public void setEnableEditUser(boolean enableEditUser) {
        this.enableEditUser = enableEditUser;
    }

    public boolean isEnableAcceptFile() {
        return enableAcceptFile;
    }

    public void setEnableAcceptFile(boolean enableAcceptFile) {
        this.enableAcceptFile = enableAcceptFile;
    }

    public boolean isEnableSendFile() {
        return enableSendFile;
    }

    public void setEnableSendFile(boolean enableSendFile) {
        this.enableSendFile = enableSendFile;
    }

    public boolean isEnableAcceptVoice() {
        return enableAcceptVoice;
    }

    public void setEnableAcceptVoice(boolean enableAcceptVoice) {
        this.enableAcceptVoice = enableAcceptVoice;
    }

    public boolean isEnableSendVoice() {
        return enableSendVoice;
    }

    public void setEnableSendVoice(boolean enableSendVoice) {
        this.enableSendVoice = enableSendVoice;
    }

    public boolean isEnableAcceptVideo() {
        return enableAcceptVideo;
    }

    public void setEnableAcceptVideo(boolean enableAcceptVideo) {
        this.enableAcceptVideo = enableAcceptVideo;
    }

    public boolean isEnableSendVideo() {
        return enableSendVideo;
    }

    public void setEnableSendVideo(boolean enableSendVideo) {
        this.enableSendVideo = enableSendVideo;
    }

    public JSONArray getGroups() {
        return groups;
    }

    public void setGroups(JSONArray groups) {
        this.groups = groups;
    }

    public boolean isEnableLogin() {
        // When login is allowed, no range check is made.
        if (enableLogin) {// 允许登陆
            return enableLogin;
        } else {// 不允许登陆,需要判断服务器ip是否在ip段中
            boolean enableIPLogin = false;
            try {
                if (ipRange != null) {
                    int len = ipRange.length();
                    for (int i = 0; i < len; ++i) {
                        String crtIPPort = ipRange.getString(i);
                        if (crtIPPort.equals(IMConfig.SERVER_IP)) {
                            enableIPLogin = true;// 服务器ip在ip段中,所以也可以登陆
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return enableLogin || enableIPLogin;
        }
    }

    public void setEnableLogin(boolean enableLogin) {
        this.enableLogin = enableLogin;
    }

    public JSONArray getIpRange() {
        return ipRange;
    }

    public void setIpRange(JSONArray ipRange) {
        this.ipRange = ipRange;
    }

    private void parseMessagePrivilege(String message) {
        // Only six fields come from this JSON, each read as a negated "disabled" flag that
        // defaults to allowed. A null or malformed message throws while the object is built,
        // before any field changes, and is only printed.
        try {
            JSONObject priviObj = new JSONObject(message);
            enableSendFile = !priviObj.optBoolean("disabledSendFile", false);
            enableAcceptFile = !priviObj.optBoolean("disabledAcceptFile", false);
            // The size limit is read only while accepting files is allowed. Otherwise
            // enableFileSizeLimit and limitSize keep their earlier values.
            if (enableAcceptFile) {
                enableFileSizeLimit = priviObj.optBoolean("enabledfileSizeLimit", false);
                // fileLimitSize is in megabytes: 5 becomes 5 × 1024 × 1024 = 5,242,880 bytes. With
                // the limit enabled but no fileLimitSize, -1 gives -1,048,576, which
                // isLimitFileSize treats as no limit.
                limitSize = (enableFileSizeLimit) ? priviObj.optLong("fileLimitSize", -1) * 1024 * 1024 : -1;
            }
            enableSendVoice = !priviObj.optBoolean("disabledSendVoice", false);
            enableAcceptVoice = !priviObj.optBoolean("disabledAcceptVoice", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public void combineMessageJson(String message) {
        try {
            JSONObject msgObj = new JSONObject(message);
            // base setting
            JSONObject baseSetting = msgObj.optJSONObject("baseSetting");
            if (baseSetting != null) {
                // getJSONObject throws when its key is absent. A baseSetting without server,
                // client or thirdPart therefore ends parsing in the catch, keeping the fields
                // already set.
                JSONObject server = baseSetting.getJSONObject("server");
                if (server != null) {
                    enableNotice = server.optBoolean("enableNotice", true);
                    enableUpdatePwd = server.optBoolean("enableUpdatePwd", true);
                }
                JSONObject client = baseSetting.getJSONObject("client");
                if (client != null) {
                    enableSaveMessage = client.optBoolean(
                            "enableSaveMessage", true);
                    enableHyperlink = client.optBoolean("enableHyperlink", true);
                    enableOffLine = client.optBoolean("enableOffLine", true);
                }

                JSONObject automaticLeave = client
                        .optJSONObject("automaticLeave");
                if (automaticLeave != null) {
                    enableAutomaticLeave = automaticLeave.optBoolean(
                            "enableAutomaticLeave", true);
                    duration = automaticLeave.optInt("duration", -1);
                }
                moreEquipmentOnline = client.optBoolean("moreEquipmentOnline",
                        true);
                JSONObject thirdPart = baseSetting.getJSONObject("thirdPart");
                if (thirdPart != null) {
                    enablePush = thirdPart.optBoolean("enablePush", true);
                }
            }
            // priviSetting
            JSONObject priviSetting = msgObj.getJSONObject("priviSetting");
            if (priviSetting != null) {
                JSONObject basePrivilege = priviSetting
                        .optJSONObject("basePrivilege");
                if (basePrivilege != null) {
                    JSONObject fileSizeLimit = basePrivilege
                            .optJSONObject("fileSizeLimit");
                    if (fileSizeLimit != null) {
                        enableFileSizeLimit = fileSizeLimit.optBoolean(
                                "enableLimit", false);
                        // Multiplied as long, so large megabyte counts do not overflow. 2048 gives
                        // 2,147,483,648 bytes, one more than the largest int, and a missing
                        // limitSize gives -1,048,576, treated as no limit.
                        limitSize = fileSizeLimit.optInt("limitSize", -1) * 1024L * 1024;
                    }
                    enableEditUser = basePrivilege.optBoolean("enableEditUser",
                            true);
                    enableAcceptFile = basePrivilege.optBoolean(
                            "enableAcceptFile", true);
                    enableSendFile = basePrivilege.optBoolean("enableSendFile",
                            true);
                    enableAcceptVoice = basePrivilege.optBoolean(
                            "enableAcceptVoice", true);
                    enableSendVoice = basePrivilege.optBoolean(
                            "enableSendVoice", true);
                    enableAcceptVideo = basePrivilege.optBoolean(
                            "enableAcceptVideo", true);
                    enableSendVideo = basePrivilege.optBoolean(
                            "enableSendVideo", true);
                }
                JSONObject accessPrivilege = priviSetting
                        .optJSONObject("accessPrivilege");
                if (accessPrivilege != null) {
                    // optJSONArray returns null for a missing or non-array value, and that null
                    // replaces any earlier groups.
                    groups = accessPrivilege.optJSONArray("groupIds");
                }
                JSONObject loginPrivilege = priviSetting
                        .optJSONObject("loginPrivilege");
                if (loginPrivilege != null) {
                    enableLogin = loginPrivilege
                            .optBoolean("enableLogin", true);
                    // A missing ipRange key likewise sets the field to null, leaving isEnableLogin
                    // no entries to match.
                    ipRange = loginPrivilege.optJSONArray("ipRange");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 文件长度限制
     *
     * @param fileSize 文件大小
     * @return 是否超出文件长度限制
     */
    public boolean isLimitFileSize(long fileSize) {
        // A file is over the limit only when limiting is on, the limit is positive and the size is
        // strictly greater. With limitSize 5,242,880, a 5,242,880-byte file passes and a
        // 5,242,881-byte file is over.
        return isEnableFileSizeLimit() && limitSize > 0 && fileSize > limitSize;
    }
}
