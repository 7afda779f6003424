/*
 * Converts the plugin's chat data to and from JSON. Conversation summaries read through the DAOs,
 * Smack roster and room-member lists, stored direct and group message histories, and single
 * received messages become JSONArray or JSONObject results. Incoming and outgoing message bodies
 * are parsed back onto ChatMsg, GroupMsg and AtCaller objects. The key constants below serve both
 * directions, so a body built by createSendChatMessageBodyJson or createSendGroupMessageBodyJson
 * is read with the same keys by parseReceiveChatMsg or parseReceiveGroupMsg. The history builders
 * also check the file system and UploaderWorker's task map at call time, and most methods catch
 * JSON errors themselves instead of throwing.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smackx.muc.Affiliate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexim.bean.AtCaller;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatUser;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatGroupDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatUserDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupAnnouncementDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.worker.UploaderWorker;

/**
 * Holds only static methods and final key constants, so there is no instance or mutable static
 * state to keep in step between calls.
 */
public class JsonUtil {
	public static final String ERRORCODE = "errorCode";
	public static final String JK_ACTOR = "actor";
	public static final String JK_XMPP_SERVER_HOST = "XMPPServer";
	public static final String JK_HTTP_SERVER_HOST = "HTTPServer";
	public static final String JK_PORT = "port";
	public static final String JK_TENANT_ID = "tenantID";
	
	public static final String JK_ID = "id";
	
	public static final String JK_IMID = "imId";
	public static final String JK_IM_NAME = "imName";
	public static final String JK_IMPWD = "imPassword";
	public static final String JK_SERNAME = "serName";
	/**
	 * Holds the same key as JK_IMID and JK_LAST_MSG_IMID, so a value put under any of the three
	 * names replaces the others in one object; the at-caller entries and the received group
	 * message both write through this name.
	 */
	public static final String JK_IMNICKNAME = "imId";

    public static final String JK_NICK_NAME = "nickName";

	public static final String JK_CARD_NAME = "cardname";


	public static final String JK_DESCRIPTION = "description";





	public static final String JK_LAST_MSG_ISTOP = "msgTop";


	public static final String JK_CHAT_LIST_CONTENT = "content";
	public static final String JK_GROUPNAME = "groupName";
	/**
	 * The short "name" key, distinct from JK_GROUPNAME; parseReceiveGroupMsg reads both and lets a
	 * non-empty "name" win, and the roster group and room member arrays also store their text
	 * under it.
	 */
	public static final String JK_GROUP_NAME = "name";
	public static final String JK_GROUP_ROOMNAME = "groupDes";
	public static final String JK_TYPE = "type";
	public static final String JK_GROUP_CHAT_LIST_SENDER = "sender";
	public static final String JK_TEXT = "text";
	public static final String JK_CUSTOM_IM_CACHEPATH = "customIMCachePath";
	public static final String JK_CUSTOM_SOUND = "customSound";
	
	public static final String JK_RESULT = "result";
	
	public static final String JK_MSGID = "msgId";
	
	public static final String JK_LAST_MSG_IMID = "imId";
	public static final String JK_LAST_MSG_CHATNAME = "chatName";
	public static final String JK_LAST_MSG_CON_TYPE = "msgType";
	public static final String JK_LAST_MSG_CON = "content";
	public static final String JK_LAST_MSG_MESSAGE = "message";
	public static final String JK_IMAGEURL = "imageUrl";
	public static final String JK_THUMBNAILPATH = "thumbnailPath";
	public static final String JK_VOICEURL = "voiceUrl";
	public static final String JK_VOICETIME = "voiceTime";
	public static final String JK_FILELOCALPATH = "resPath";

	public static final String JK_CHAT_LIST_FILELOCALPATH = "resPath";
	public static final String JK_FILEURL = "fileUrl";
	public static final String JK_CHAT_LIST_FILEURL = "fileUrl";
	public static final String JK_FILEDATA = "fileData";
	public static final String JK_FILENAME = "fileName";
	public static final String JK_CHAT_LIST_MSGID = "msgId";
	public static final String JK_CHAT_LIST_MSGTYPE = "msgType";
	public static final String JK_CHAT_LIST_TIMESTAMP = "timestamp";
	public static final String JK_CHAT_LIST_ISSEND = "isSend";
	public static final String JK_CHAT_LIST_MSGSENDER = "msgSender";
	public static final String JK_CHAT_LIST_MSGRECVER = "msgRecver";
	public static final String JK_CHAT_LIST_MSGFROM = "msgFrom";
	public static final String JK_CHAT_LIST_MSGTO = "msgTo";
	public static final String JK_CHAT_LIST_VOICETIME = "voiceTime";
	public static final String JK_CHAT_LIST_SENDSTATUS = "sendStatus";
	/**
	 * History builders force this download status to 0 when the local file or required thumbnail
	 * is missing, and the received-message builders always write 0.
	 */
	public static final String JK_CHAT_LIST_FILESTATUS = "dlstatus";
	public static final String JK_CHAT_LIST_MSGSTATUS = "msgStatus";
	public static final String JK_CHAT_LIST_VOICESTATUS = "voiceStatus";
	public static final String JK_CHAT_LIST_LONGITUDE = "longitude";
	public static final String JK_CHAT_LIST_LATITUDE = "latitude";
	public static final String JK_CHAT_LIST_GROUPID = "groupID";
	public static final String JK_FILE_EXTRAINFO = "extraInfo";
	
	public static final String JK_LATITUDE = "latitude";
	public static final String JK_LONGITUDE = "longitude";
	public static final String JK_DURATION = "duration";
	
	public static final String JK_IP = "ip";
	public static final String JK_UID = "uid";
	public static final String JK_CONTENT = "content";
	public static final String JK_INVITER = "inviter";
	public static final String JK_ROOM_IDENTIFIER = "roomIdentifier";
	public static final String JK_STATUS = "status";

    public static final String JK_LAST_MSG_STATUS = "msgStatus";

	public static final String JK_FRIEND_SUBSCRIPTION = "subscription";
	public static final String JK_FRIEND_GROUP = "friendGroup";
	public static final String JK_DATALIST = "dataList";
	public static final String JK_DATALIST_MASK="maskList";
	public static final String JK_REASON="reason";
	
	public static final String JK_LAST_MSG_TIME = "timestamp";
	public static final String JK_LAST_MSG_UNREAD_COUNT = "unreadCount";
	
	public static final String JK_ROSTER_GROUP_SIZE = "group_size";
	public static final String JK_ROSTER_USER = "user";
	public static final String JK_ROSTER_STATUS = "status";
	public static final String JK_ROSTER_NAME = "name";
	public static final String JK_ROSTER_SHOW = "show";
	public static final String JK_ROSTER_TYPE = "type";
	
	public static final String JK_STARTTIME="startTime";
	public static final String JK_STATUS_PERCENT = "percent";
	public static final String JK_COUNT = "msgCount";
	
	public static final String JK_GROUP_LIST = "groupList";
	public static final String JK_GROUP_ID = "groupid";
	public static final String JK_LAST_MSG_USER_TYPE = "chatType";
	public static final String JK_LAST_MSG_ROOMNAME = "groupDes";
	
	public static final String JK_MSGSENDER = "msgSender";
	public static final String JK_MSGTYPE = "msgType";
	
	public static final String JK_KICKNAME = "kickName";
	public static final String JK_GROUPSTATUS_MEMBERSTATUS = "memberStatus";
	public static final String JK_GROUPSTATUS_AFFILIATION = "affiliation";
    public static final String JK_GROUPSTATUS_MEMBERNICK = "memberNick";
    public static final String JK_GROUPSTATUS_MEMBERID = "memberId";
    public static final String JK_GROUPSTATUS_MEMBERROLE = "memberRole";
    public static final String JK_UNREADCOUNT = "unreadCount";
    public static final String JK_URL = "url";
    public static final String JK_VALUE = "value";
    public static final String JK_NAME = "name";
    public static final String JK_NICKNAME = "nickname";
    
    
    public static final String JK_TIMESTAMP = "timestamp";
    public static final String JK_COMPRESSRATIO = "compressRatio";
    
    public static final String JK_GROUP_OCCUPANT_AFFILIATION = "roles";
    public static final String JK_GROUP_OCCUPANT_ROLE = "role";
    public static final String JK_GROUP_CHAT_NAME = "roomName";
    public static final String JK_GROUP_CHAT_MEMBER_NAME = "name";
    protected static final String JK_MEMBER = "member";
    public static final String JK_GROUP_SUBJECT = "subject";//群标题
    public static final String JK_GROUP_ROOMNAME_LOWER = "groupdes";//群描述
    public static final String JK_ROOM_DESCRIPTION = "roomDescription";
    public static final String JK_ROOM_NAME = "roomName";
    protected static final String JK_PARTICIPANT="participant";
    protected static final String JK_OWNER="owner";

    public static final String JK_GROUP_ANNOUNCEMENT = "announcement";
    public static final String JK_GROUP_TITLE = "title";
    public static final String JK_GROUP_NOTICE_BODY = "body";
    
    
    public static final String JK_ATCALLER_CALL = "call";
    public static final String JK_ATCALLER_CALLS = "calls";
    public static final String JK_LAST_MSG_Call_ME_MSG_ID = "callMeMsgId";
    
    public static final String JK_DATALIST_NO_NOT_DISTURB = "troubleList";
    
    public static final String JK_DOWNLOAD_FILESIZE = "fileSize";

    public static final String TYPE_ALL = "all";
    public static final String TYPE_ONLY = "only";
    /**
     * Compared against getSendState(); the history builders report SEND_STATUS_SENDING as
     * SEND_STATUS_SEND_FAIL when no upload task is registered for the message id.
     */
    public static final int SEND_STATUS_SENDING = 1;

    public static final int SEND_STATUS_SEND_SUCCESS = 2;

    public static final int SEND_STATUS_SEND_FAIL = 3;

    /**
     * Builds one summary object per conversation for a chat list. Each ChatUser is changed in
     * place: an empty sender and, for groups, an empty room name are filled from the database
     * before serializing, so the caller's objects keep those values. A null list gives an empty
     * array. The two count DAOs are created once per call, while a message DAO or announcement DAO
     * is opened per conversation only when its value is missing.
     */
    public static JSONArray combineChatListWithLastMsgJson(List<ChatUser> chatUserList, Context context) {
        JSONArray chatList = new JSONArray();
        if (chatUserList != null) {
            ChatGroupDao chatGroupDao = new ChatGroupDao(context);
            ChatUserDao chatUserDao = new ChatUserDao(context);
            for (ChatUser user : chatUserList) {
                int unreadCount;
                // messageType 1 takes the unread count from ChatUserDao and fills the sender from
                // direct messages; any other value follows the group path through ChatGroupDao.
                if (user.getMessageType() == 1) {
                    unreadCount = chatUserDao.getUserUnreadCount(user.getImID());
                    if (TextUtils.isEmpty(user.getSender())) {
                        // fill the sender from the most recent message
                        ChatMsgDao chatMsgDao = new ChatMsgDao(context, user.getImID());
                        List<ChatMsg> recentMsgs = chatMsgDao.getRecentChatMsgList(1);
                        if (recentMsgs != null && recentMsgs.size() > 0) {
                            // Only the newest message is read: if it was sent from this device the
                            // sender becomes empty, otherwise it is the peer's imId. With no
                            // stored messages the sender is set to the empty string, which
                            // TextUtils.isEmpty still treats as missing, so the lookup runs again
                            // on the next call.
                            user.setSender(recentMsgs.get(0).isSendMsg() ? "" : user.getImID());
                        } else {
                            user.setSender("");
                        }
                    }
                } else {
                    unreadCount = chatGroupDao.getGroupUnreadCount(user.getImID());
                    if (TextUtils.isEmpty(user.getSender())) {
                        // fill the sender from the most recent group message
                        GroupMsgDao groupMsgDao = new GroupMsgDao(context, user.getImID());
                        List<GroupMsg> recentMsgs = groupMsgDao.getRecentGroupMsgList(1);
                        if (recentMsgs != null && recentMsgs.size() > 0) {
                            // For groups the sender of the newest group message is copied as
                            // stored, whichever side sent it.
                            user.setSender(recentMsgs.get(0).getSender());
                        } else {
                            user.setSender("");
                        }
                    }
                    if (TextUtils.isEmpty(user.getRoomName())) {
                        // fall back to the room name stored with the group announcement
                        GroupAnnouncementDao announcementDao = new GroupAnnouncementDao(context);
                        // The room name stays unchanged when no announcement is stored for this
                        // group id.
                        GroupMsg announcement = announcementDao.getGroupAnnouncement(user.getImID());
                        if (announcement != null) {
                            user.setRoomName(announcement.getRoomName());
                        }
                    }
                }
                Map<String, Object> prop = new HashMap<String, Object>();
                prop.put(JK_LAST_MSG_CHATNAME, user.getUsername());
                prop.put(JK_LAST_MSG_IMID, user.getImID());
                prop.put(JK_LAST_MSG_USER_TYPE, user.getMessageType());
                // The last message text is turned into a display description by its type; when the
                // conversation has a caller message id, MessageFactory adds its at-caller prefix
                // to that description.
                String content = MessageFactory.getLastestMsgDescByType(user.getLastMsgType(),
                        user.getLastMsgContent());
                if (!TextUtils.isEmpty(user.getCallerMsgId())) {
                    content = MessageFactory.getLastestMsgDescAtCallerPrefix(content);
                }
                prop.put(JK_LAST_MSG_CON, content);
                prop.put(JK_LAST_MSG_TIME, user.getLastMsgTime());
                prop.put(JK_LAST_MSG_CON_TYPE, user.getLastMsgType());
                prop.put(JK_LAST_MSG_UNREAD_COUNT, unreadCount);
                prop.put(JK_LAST_MSG_STATUS, user.getMsgStatus());
                prop.put(JK_LAST_MSG_ISTOP, user.getMsgTop());
                prop.put(JK_LAST_MSG_ROOMNAME, user.getRoomName());
                prop.put(JK_FILE_EXTRAINFO, user.getExtraInfo());
                prop.put(JK_MSGSENDER, user.getSender());
                prop.put(JK_LAST_MSG_Call_ME_MSG_ID, user.getCallerMsgId());
                // The calls entry appears only when an AtCaller is attached; parseAtCaller defines
                // its shape.
                AtCaller atCaller = user.getAtCaller();
                if (atCaller != null) {
                    JSONObject caller = parseAtCaller(atCaller);
                    prop.put(JK_ATCALLER_CALLS, caller);
                }
                // The JSONObject(Map) constructor throws no checked exception, which is why this
                // method has no try block.
                JSONObject jsonLastMsg = new JSONObject(prop);
                chatList.put(jsonLastMsg);
            }
        }
        return chatList;
    }

	/*
	[
		{ "user":user, //用户名称
			//用户的名称。如果不存在,则返回。
			"name":name, 
			//用户的类型。
			"type":type,
			//用户的状态。
			"status":status,
			//用户的分组。
			"group_size": 整数值，分组数量。
		},
		{ "user":user, //用户名称
			//用户的名称。如果不存在,则返回。
			"name":name, 
			//用户的类型。
			"type":type,
			//用户的状态。
			"status":status,
			//用户的分组。
			"group_size": 整数值，分组数量。
		},
		…
	]	 */
	public static JSONArray createRosterMsgString(List<RosterEntry> rosterList) {
		// One object per Smack roster entry with user, name, type, status and the number of groups
		// the entry belongs to. The try wraps the whole loop, so a JSONException stops at that
		// entry and returns only the objects added before it; a null list gives an empty array.
		JSONArray rosterArray = new JSONArray();
		if (rosterList != null) {
			try {
				for (RosterEntry roster : rosterList) {
					JSONObject rosterObj = new JSONObject();
					rosterObj.put(JK_ROSTER_USER, roster.getUser());
					rosterObj.put(JK_ROSTER_NAME, roster.getName());
					rosterObj.put(JK_ROSTER_TYPE, roster.getType());
					rosterObj.put(JK_ROSTER_STATUS, roster.getStatus());
					rosterObj.put(JK_ROSTER_GROUP_SIZE,
							roster.getGroups().size());
					rosterArray.put(rosterObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rosterArray;
	}

    /**
     * Each roster group becomes an object holding only its name under "name", with the same
     * whole-loop error handling as the roster entry list.
     */
    public static JSONArray createRosterGroupMsgString(List<RosterGroup> rosterGroupList) {
        JSONArray rosterArray = new JSONArray();
        if (rosterGroupList != null) {
            try {
                for (RosterGroup entry : rosterGroupList) {
                    JSONObject rosterObj = new JSONObject();
                    rosterObj.put(JK_GROUP_NAME, entry.getName());
                    rosterArray.put(rosterObj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rosterArray;
    }

    /**
     * Each room affiliate is flattened into one comma-joined string jid,nick,role under "name";
     * for example nick bob with role moderator gives "<jid>,bob,moderator". A null nick or role
     * appears as the text null, because string concatenation converts null that way.
     */
    public static JSONArray createChatGroupRoomMemebers(List<Affiliate> list) {
        JSONArray memebers = new JSONArray();
        if (list != null) {
            try {
                for (int i = 0; i < list.size(); i++) {
                    JSONObject memeber = new JSONObject();
                    Affiliate affiliate = list.get(i);
                    String name = affiliate.getJid()+","+affiliate.getNick()+","+affiliate.getRole();
                    memeber.put(JK_GROUP_NAME, name);
                    memebers.put(memeber);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return memebers;
    }
	
	/**
	 * Each map contributes its "username" value under "user"; when the map lacks that key the
	 * value is null, JSONObject.put removes the mapping, and an empty object is added in that
	 * slot.
	 */
	public static JSONArray createSearchUserJson(List<HashMap<String, String>> userList){
		JSONArray jUserList = new JSONArray();
		if(userList != null){
			try {
				for(int i=0; i<userList.size(); i++){
					JSONObject jUser = new JSONObject();
					jUser.put(JK_ROSTER_USER, userList.get(i).get("username"));
					jUserList.put(jUser);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jUserList;
	}
	
	/**
	 * Serializes the stored direct messages of one conversation for a history view. chatUsername
	 * is the peer and userName the local account; which one is sender or receiver follows
	 * isSendMsg. File status, thumbnail path and send status are adjusted from disk and from the
	 * uploader's task map as they stand when the method runs.
	 */
	public static JSONArray combineChatListJson(List<ChatMsg> chatMsgList, String chatUsername, String userName, String pluginChatPath) {
		JSONArray chatList = new JSONArray();
			if (chatMsgList!= null) {
				for (ChatMsg msg : chatMsgList) {
					Map<String, Object> prop = new HashMap<String, Object>();
					prop.put(JK_CHAT_LIST_MSGID, msg.getMsgId());
					prop.put(JK_CHAT_LIST_MSGTYPE, msg.getType());
					// Type 4 reports its coordinates as "latitude,longitude" text, so 30.5 and
					// 120.1 give "30.5,120.1"; every other type reports the stored content.
					if(4 == msg.getType()){
						String location = msg.getLatitude()+","+msg.getLongitude();
						prop.put(JK_CHAT_LIST_CONTENT,location);
					}else{
						prop.put(JK_CHAT_LIST_CONTENT,msg.getContent());
					}
					// fileName always carries the raw stored content, type 4 included.
					prop.put(JK_FILENAME, msg.getContent());
					prop.put(JK_CHAT_LIST_FILEURL, msg.getFileKey());
					prop.put(JK_CHAT_LIST_FILELOCALPATH, msg.getFileLocalPath(pluginChatPath));
					prop.put(JK_CHAT_LIST_FILESTATUS, msg.getFileDownloadStatus());
					// The stored download status is replaced by 0 when the local file is missing.
					// When the file exists and the type is 2 or 4, the thumbnail under the
					// ThumbnailPic subfolder must exist as well, or the status is also reset to 0;
					// thumbnailPath is only written in that case.
					File file = new File((String)prop.get(JK_CHAT_LIST_FILELOCALPATH));
					if(!file.exists()){
						prop.put(JK_CHAT_LIST_FILESTATUS, 0);
					}else{
						if(msg.getType()==2||msg.getType()==4){
							String thumbPath = msg.getFileLocalPath(pluginChatPath + File.separator + "ThumbnailPic");
							prop.put(JK_THUMBNAILPATH, thumbPath);
							File thumb = new File(thumbPath);
							if (!thumb.exists()) {
								prop.put(JK_CHAT_LIST_FILESTATUS, 0);
							}
						}
					}
					prop.put(JK_CHAT_LIST_TIMESTAMP,msg.getCreateTime());
					prop.put(JK_CHAT_LIST_ISSEND,msg.isSendMsg()? 1 : 0);
					prop.put(JK_CHAT_LIST_SENDSTATUS, msg.getSendState());
					
					// An outgoing message of type 2, 3, 4 or 7 still marked as sending is reported
					// as failed when UploaderWorker has no task for its message id. Only the JSON
					// value changes; the stored message keeps its send state.
					if(msg.isSendMsg()&& msg.getSendState()==SEND_STATUS_SENDING &&
							(msg.getType() == 3 || msg.getType() == 2
                                    || msg.getType() == 7 || msg.getType() == 4)){
						if(!UploaderWorker.getUploadWorkTask().containsKey(msg.getMsgId()))
							prop.put(JK_CHAT_LIST_SENDSTATUS, SEND_STATUS_SEND_FAIL);
					}
					
					prop.put(JK_CHAT_LIST_LONGITUDE, msg.getLongitude());
					prop.put(JK_CHAT_LIST_LATITUDE, msg.getLatitude());
					// Incoming messages get the peer as sender and the local user as receiver,
					// outgoing ones the reverse; the from and to keys repeat the same two values.
					String msgSenderString = !msg.isSendMsg() ? chatUsername :
                            userName;
					String msgRecverString = msg.isSendMsg() ? chatUsername :
                            userName;
					prop.put(JK_CHAT_LIST_VOICETIME, msg.getDuration());
					prop.put(JK_CHAT_LIST_MSGSTATUS, msg.getMsgStatus());
					prop.put(JK_CHAT_LIST_MSGSENDER, msgSenderString);
					prop.put(JK_CHAT_LIST_MSGRECVER, msgRecverString);
					
					prop.put(JK_CHAT_LIST_MSGFROM, msgSenderString);
					prop.put(JK_CHAT_LIST_MSGTO, msgRecverString);
					
					prop.put(JK_CHAT_LIST_VOICESTATUS, msg.getVoiceStatus());
					prop.put(JK_LAST_MSG_CHATNAME, msg.getChatName());
					prop.put(JK_FILE_EXTRAINFO, msg.getExtraInfo());
					JSONObject jsonLastMsg = new JSONObject(prop);
					chatList.put(jsonLastMsg);
				}
			}
		return chatList;
	}

	/**
	 * Serializes group history with the same file, thumbnail and send-status handling as
	 * combineChatListJson, with three differences: type 13 content is replaced by MessageFactory's
	 * description, the sender comes from the stored message rather than from the direction, and
	 * every entry carries the groupID passed in. No receiver keys are written.
	 */
	public static JSONArray combineChatGroupListJson(List<GroupMsg> chatMsgList, String pluginGroupPath, String groupID) {
		JSONArray chatList = new JSONArray();
			if (chatMsgList!= null) {
				for (GroupMsg msg : chatMsgList) {
					Map<String, Object> prop = new HashMap<String, Object>();
					prop.put(JK_CHAT_LIST_MSGID, msg.getMsgId());
					prop.put(JK_CHAT_LIST_MSGTYPE, msg.getType());//消息类型
					if(4 == msg.getType()){
						//此处需要传位置的经纬度
						String location = msg.getLatitude()+","+msg.getLongitude();
						prop.put(JK_CHAT_LIST_CONTENT,location);
					}else if (msg.getType() == 13) {
                        // Type 13 is described from the whole message, not only from its content
                        // text.
                        String notice = MessageFactory.getLastestMsgDescByType(msg);
                        prop.put(JK_CHAT_LIST_CONTENT,notice);
					} else {
                        //其它类型传内容
						prop.put(JK_CHAT_LIST_CONTENT,msg.getContent());
                    }

					prop.put(JK_FILENAME, msg.getContent());
					prop.put(JK_CHAT_LIST_LONGITUDE, msg.getLongitude());//经度
					prop.put(JK_CHAT_LIST_LATITUDE, msg.getLatitude());//纬度
					prop.put(JK_CHAT_LIST_FILELOCALPATH, msg.getFileLocalPath(pluginGroupPath));
					prop.put(JK_CHAT_LIST_FILESTATUS, msg.getFileDownloadStatus());
					//如果资源不存在，设置下载状态为未下载
					File file = new File((String)prop.get(JK_CHAT_LIST_FILELOCALPATH));
					if(!file.exists()){
						prop.put(JK_CHAT_LIST_FILESTATUS, 0);
					}else{
						if(msg.getType() == 2||msg.getType()==4){
							//如果是图片或地理位置，传的路径为缩略图路径
							String thumbPath = msg.getFileLocalPath(pluginGroupPath + File.separator + "ThumbnailPic");
							prop.put(JK_THUMBNAILPATH, thumbPath);
							File thumb = new File(thumbPath);
							if (!thumb.exists()) {
								prop.put(JK_CHAT_LIST_FILESTATUS, 0);
							}
						}
					}
					prop.put(JK_CHAT_LIST_FILEURL, msg.getFileKey());//文件唯一标识
					prop.put(JK_CHAT_LIST_TIMESTAMP,msg.getCreateTime());//时间戳
					prop.put(JK_CHAT_LIST_ISSEND,msg.isSendMsg()? 1 : 0);//是否发送
					prop.put(JK_CHAT_LIST_SENDSTATUS, msg.getSendState());//发送状态
					
					// Same uploader check as the direct history: a sending upload with no
					// registered task is shown as failed.
					if(msg.isSendMsg()&& msg.getSendState()==SEND_STATUS_SENDING &&
							(msg.getType() == 3 || msg.getType() == 2
                                    || msg.getType() == 7|| msg.getType() == 4)){
						if(!UploaderWorker.getUploadWorkTask().containsKey(msg.getMsgId())) {
                            prop.put(JK_CHAT_LIST_SENDSTATUS, SEND_STATUS_SEND_FAIL);
                        }
					}

					prop.put(JK_CHAT_LIST_VOICETIME, msg.getDuration());
					prop.put(JK_CHAT_LIST_MSGSTATUS, msg.getMsgStatus());
					// The stored sender fills both msgSender and msgFrom, whichever direction the
					// message went.
					String msgSender = msg.getSender();
					prop.put(JK_CHAT_LIST_MSGSENDER, msgSender);//发送者
					
					prop.put(JK_CHAT_LIST_MSGFROM, msgSender);//发送者
					
					prop.put(JK_CHAT_LIST_VOICESTATUS, msg.getVoiceStatus());
					prop.put(JK_GROUP_ROOMNAME, msg.getRoomName());
					prop.put(JK_FILE_EXTRAINFO, msg.getExtraInfo());
					prop.put(JK_CHAT_LIST_GROUPID, groupID);

                    AtCaller atCaller = msg.getAtCaller();
                    if(atCaller != null) {
                        JSONObject caller = JsonUtil.parseAtCaller(atCaller);
                        prop.put(JK_ATCALLER_CALLS,caller);
                    }

					JSONObject jsonLastMsg = new JSONObject(prop);
					chatList.put(jsonLastMsg);
				}
			}
		return chatList;
	}

    /**
     * combineChatListJson for search all messages
     */
    public static JSONArray combineSearchAllMessageListJson(List<ChatMsg> chatMsgList,String userName, String pluginChatPath) {
        // Serializes search results that may mix direct and group messages, using the same
        // content, file, thumbnail and send-status handling as combineChatListJson. It takes no
        // peer name: each message's receiver serves as the peer and is also written as imId, while
        // chatType tells the two kinds apart.
        JSONArray chatList = new JSONArray();
        if (chatMsgList!= null) {
            for (ChatMsg msg : chatMsgList) {
                Map<String, Object> prop = new HashMap<String, Object>();
                prop.put(JK_CHAT_LIST_MSGID, msg.getMsgId());
                prop.put(JK_CHAT_LIST_MSGTYPE, msg.getType());
                if(4 == msg.getType()){
                    String location = msg.getLatitude()+","+msg.getLongitude();
                    prop.put(JK_CHAT_LIST_CONTENT,location);
                }else{
                    prop.put(JK_CHAT_LIST_CONTENT,msg.getContent());
                }
                prop.put(JK_FILENAME, msg.getContent());
                prop.put(JK_CHAT_LIST_FILEURL, msg.getFileKey());
                prop.put(JK_CHAT_LIST_FILELOCALPATH, msg.getFileLocalPath(pluginChatPath));
                prop.put(JK_CHAT_LIST_FILESTATUS, msg.getFileDownloadStatus());
                File file = new File((String)prop.get(JK_CHAT_LIST_FILELOCALPATH));
                if(!file.exists()){
                    prop.put(JK_CHAT_LIST_FILESTATUS, 0);
                }else{
                    if(msg.getType()==2||msg.getType()==4){
                        String thumbPath = msg.getFileLocalPath(pluginChatPath + File.separator + "ThumbnailPic");
                        prop.put(JK_THUMBNAILPATH, thumbPath);
                        File thumb = new File(thumbPath);
                        if (!thumb.exists()) {
                            prop.put(JK_CHAT_LIST_FILESTATUS, 0);
                        }
                    }
                }
                prop.put(JK_CHAT_LIST_TIMESTAMP,msg.getCreateTime());
                prop.put(JK_CHAT_LIST_ISSEND,msg.isSendMsg()? 1 : 0);
                prop.put(JK_CHAT_LIST_SENDSTATUS, msg.getSendState());

                if(msg.isSendMsg()&& msg.getSendState()==SEND_STATUS_SENDING &&
                        (msg.getType() == 3 || msg.getType() == 2
                                || msg.getType() == 7 || msg.getType() == 4)){
                    if(!UploaderWorker.getUploadWorkTask().containsKey(msg.getMsgId()))
                        prop.put(JK_CHAT_LIST_SENDSTATUS, SEND_STATUS_SEND_FAIL);
                }

                prop.put(JK_CHAT_LIST_LONGITUDE, msg.getLongitude());
                prop.put(JK_CHAT_LIST_LATITUDE, msg.getLatitude());

                String msgSenderString, msgRecverString;
                //chat type
                if (msg instanceof GroupMsg) {
                    msgSenderString = ((GroupMsg) msg).getSender();
                    msgRecverString = msg.isSendMsg() ? msg.getReceiver() : userName;
                    prop.put(JK_LAST_MSG_USER_TYPE, 1);
                } else {
                    msgSenderString = msg.isSendMsg()? userName : msg.getReceiver();
                    msgRecverString = msg.isSendMsg() ? msg.getReceiver() : userName;
                    prop.put(JK_LAST_MSG_USER_TYPE, 0);
                }

                prop.put(JK_CHAT_LIST_VOICETIME, msg.getDuration());
                prop.put(JK_CHAT_LIST_MSGSTATUS, msg.getMsgStatus());
                prop.put(JK_CHAT_LIST_MSGSENDER, msgSenderString);
                prop.put(JK_CHAT_LIST_MSGRECVER, msgRecverString);

                prop.put(JK_CHAT_LIST_MSGFROM, msgSenderString);
                prop.put(JK_CHAT_LIST_MSGTO, msgRecverString);

                prop.put(JK_CHAT_LIST_VOICESTATUS, msg.getVoiceStatus());
                prop.put(JK_LAST_MSG_CHATNAME, msg.getChatName());
                prop.put(JK_FILE_EXTRAINFO, msg.getExtraInfo());
                prop.put(JK_LAST_MSG_IMID, msg.getReceiver());
                JSONObject jsonLastMsg = new JSONObject(prop);
                chatList.put(jsonLastMsg);
            }
        }
        return chatList;
    }
	
	/**
	 * combine mask list cb json
	 * @param maskList 屏蔽好友列表
	 * @return json array
	 */
	public static JSONArray combineMasKListJson(List<String> maskList) {
    	// Wraps each masked user name as {"user": name}. The try sits inside the loop, so one
    	// failing entry is skipped while the rest are still added; a null list gives an empty
    	// array.
    	JSONArray masklists = new JSONArray();
    	if(maskList!=null){
    		for(String user:maskList){
        		try {
    				JSONObject mask = new JSONObject();
    				mask.put(JK_ROSTER_USER, user);
    				
    				masklists.put(mask);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
        	}
    	}
    	
    	return masklists;
	}

	/**
	 * Reads message.avatar from a JSON string. The result is null for null or empty input, for
	 * text that is not a JSON object, or when either key is missing, because getJSONObject and
	 * getString throw instead of returning null.
	 */
	public static String parseGroupHeadPath(String headPath) {
		String path = null;
		if(headPath != null && headPath.length() != 0) {
			try {
				JSONObject head = new JSONObject(headPath).getJSONObject("message");
				if(head != null) {
					path = head.getString("avatar");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return path;
	}
	
	/**
	 * Reads dataValue.pathurl from an uploader response; the result is null for empty input,
	 * invalid JSON, or a missing object or key.
	 */
	public static String parseUploadPath(String uploaderInfo) {
		String path = null;
		if(uploaderInfo != null && uploaderInfo.length() != 0) {
			try {
				JSONObject message = new JSONObject(uploaderInfo).getJSONObject("dataValue");
				path = message.getString("pathurl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return path;
	}

    /**
     * Builds the JSON for one received group message, with fields chosen by type. Types 1 and 10
     * carry only content. Type 4 carries the file name, coordinates both as "lat,lng" text and as
     * separate numbers, the file key and the local path. Type 11 adds nothing and type 13 adds
     * content. Any other type carries the file name, file key, local paths and duration. Local
     * paths are built under chatFileManager's chat path.
     */
    public static JSONObject combineReceiveGroupMsgJson(final GroupMsg msg, ChatFileManager chatFileManager) {
        JSONObject jsMessage = null;
        try {
            jsMessage = new JSONObject();
            int type = msg.getType();
            jsMessage.put(JK_MSGID, msg.getMsgId());
            jsMessage.put(JK_MSGTYPE, type);
            if (1 ==  type ||
                    10 == type) {
                jsMessage.put(JK_CONTENT, msg.getContent());
            } else if (4 == type) {
                jsMessage.put(JK_FILENAME, msg.getContent());
                jsMessage.put(JK_CONTENT,msg.getLatitude()+","+msg.getLongitude());
                jsMessage.put(JK_FILEURL, msg.getFileKey());
                jsMessage.put(JK_FILELOCALPATH, msg.getFileLocalPath(chatFileManager.getChatPath()));
                jsMessage.put(JK_THUMBNAILPATH, msg.getType() == 2 ?
                        msg.getFileLocalPath(chatFileManager.getChatThumbnailPicPath()) : "");
                jsMessage.put(JK_LATITUDE, msg.getLatitude());
                jsMessage.put(JK_LONGITUDE, msg.getLongitude());
            } else if (11 == type) {
                // type 11 carries no extra fields
            } else {
                if (13 == type) {
                    jsMessage.put(JK_CONTENT, msg.getContent());
                } else {
                    jsMessage.put(JK_FILENAME, msg.getContent());
                    jsMessage.put(JK_FILEURL, msg.getFileKey());

                    jsMessage.put(JK_FILELOCALPATH, msg.getFileLocalPath(chatFileManager.getChatPath()));
                    jsMessage.put(JK_THUMBNAILPATH, msg.getType() == 2 ?
                            msg.getFileLocalPath(chatFileManager.getChatThumbnailPicPath()) : "");
                    jsMessage.put(JK_VOICETIME, msg.getDuration());
                }
            }

            // Written for every type after the branch: calls when present, extraInfo, the group id
            // from getReceiver under groupName, the sender under both msgSender and imId, the
            // timestamp, and a download status fixed at 0 because nothing here checks the disk.
            AtCaller atCaller = msg.getAtCaller();
            if (atCaller != null) {
                JSONObject at = parseAtCaller(atCaller);
                jsMessage.put(JK_ATCALLER_CALLS,at);
            }

            jsMessage.put(JK_FILE_EXTRAINFO, msg.getExtraInfo());
            jsMessage.put(JK_GROUPNAME, msg.getReceiver());
            jsMessage.put(JK_MSGSENDER, msg.getSender());
            jsMessage.put(JK_TIMESTAMP, msg.getCreateTime());
            jsMessage.put(JK_IMNICKNAME,msg.getSender());
            jsMessage.put(JK_CHAT_LIST_FILESTATUS,0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsMessage;
    }

    /**
     * Direct-message counterpart of combineReceiveGroupMsgJson. Type 4 always gets an empty
     * thumbnail path, other file types get the ThumbnailPic path only for type 2, and the peer id
     * from getReceiver is written as imId. msgSender is userName for outgoing messages and the
     * peer otherwise. Only JSONException is caught, so a runtime exception such as one from a null
     * chatFileManager reaches the caller.
     */
    public static JSONObject combineReceiveChatMsgJson(final ChatMsg msg, ChatFileManager chatFileManager, String userName) {
        JSONObject jsMessage = null;
        try {
            jsMessage = new JSONObject();
            int type = msg.getType();
            jsMessage.put(JK_MSGID, msg.getMsgId());
            jsMessage.put(JK_LAST_MSG_CHATNAME,msg.getChatName());
            jsMessage.put(JK_MSGTYPE, msg.getType());
            if (1 == type ||
                    10 == type) {
                jsMessage.put(JK_CONTENT, msg.getContent());
            } else if (4 == type) {
                jsMessage.put(JK_FILENAME, msg.getContent());
                jsMessage.put(JK_CONTENT,msg.getLatitude()+","+msg.getLongitude());
                jsMessage.put(JK_FILEURL, msg.getFileKey());
                jsMessage.put(JK_FILELOCALPATH, msg.getFileLocalPath(chatFileManager.getChatPath()));
                jsMessage.put(JK_THUMBNAILPATH, "");
                jsMessage.put(JK_LATITUDE, msg.getLatitude());
                jsMessage.put(JK_LONGITUDE, msg.getLongitude());
            } else if (11 == type) {
                // type 11 carries no extra fields
            } else {
                jsMessage.put(JK_FILENAME, msg.getContent());
                jsMessage.put(JK_FILEURL, msg.getFileKey());
                jsMessage.put(JK_VOICETIME, msg.getDuration());
                jsMessage.put(JK_FILELOCALPATH, msg.getFileLocalPath(chatFileManager.getChatPath()));
                jsMessage.put(JK_THUMBNAILPATH, msg.getType() == 2 ?
                        msg.getFileLocalPath(chatFileManager.getChatThumbnailPicPath()) : "");
            }

            jsMessage.put(JK_FILE_EXTRAINFO, msg.getExtraInfo());
            jsMessage.put(JK_MSGSENDER, msg.isSendMsg() ? userName : msg.getReceiver());
            jsMessage.put(JK_TIMESTAMP, msg.getCreateTime());
            jsMessage.put(JK_IMID,msg.getReceiver());

            jsMessage.put(JK_CHAT_LIST_FILESTATUS,0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsMessage;
    }

    /**
     * Fills msg from a received body and returns the same instance. msgType is read with getString
     * and then converted, so both 3 and "3" are accepted. Optional keys keep their defaults when
     * absent: empty path and file name, duration 0, and coordinates 361.
     */
    public static ChatMsg parseReceiveChatMsg(ChatMsg msg, String body) {
        try {
            JSONObject bodyJson = new JSONObject(body);
            int msgType = Integer.valueOf(bodyJson.getString(JsonUtil.JK_MSGTYPE));
            msg.setType(msgType);
            String path = "";
            double latitude = 361;
            double longitude = 361;
            int duration = 0;
            String fileName = "";


            // msgId is overwritten only when the body has one, so an id already on msg survives
            // otherwise.
            if (bodyJson.has(JK_MSGID)) {
                msg.setMsgId(bodyJson.getString(JK_MSGID));
            }

            if (bodyJson.has(JsonUtil.JK_VOICETIME)) {
                // voiceTime, the coordinates and timestamp are read as strings and converted, so
                // numeric and quoted values both work; a value that does not parse jumps to the
                // text fallback at the end.
                duration = Integer.valueOf(bodyJson.getString(JsonUtil.JK_VOICETIME));
            }
            if (bodyJson.has(JsonUtil.JK_FILEURL)) {
                path = bodyJson.getString(JsonUtil.JK_FILEURL);
            }

            if (bodyJson.has(JsonUtil.JK_LATITUDE)) {
                latitude = Double.valueOf(bodyJson.getString(JsonUtil.JK_LATITUDE));
            }
            if (bodyJson.has(JsonUtil.JK_LONGITUDE)) {
                longitude = Double.valueOf(bodyJson.getString(JsonUtil.JK_LONGITUDE));
            }
            if (bodyJson.has(JsonUtil.JK_FILENAME)) {
                fileName = bodyJson.getString(JsonUtil.JK_FILENAME);
            }
            if (bodyJson.has(JsonUtil.JK_TIMESTAMP)) {
                String time = bodyJson.getString(JsonUtil.JK_TIMESTAMP);
                msg.setCreateTime(Long.valueOf(time));
            }
            if (bodyJson.has(JsonUtil.JK_FILE_EXTRAINFO)) {
                msg.setExtraInfo(bodyJson.getString(JsonUtil.JK_FILE_EXTRAINFO));
            }
            msg.setChatName(bodyJson.optString(JsonUtil.JK_LAST_MSG_CHATNAME));

            // Only types 1, 2, 3, 4, 7 and 10 set content; for any other type the content already
            // on msg stays. Types 2, 3, 4 and 7 use the file name as content and fileUrl as file
            // key; type 3 also sets the duration and voice status 1, and type 4 the coordinates.
            switch (msgType) {
                case 2: {
                    msg.setContent(fileName);
                    msg.setFileKey(path);
                    msg.setFileName(fileName);
                    break;
                }
                case 3: {
                    msg.setContent(fileName);
                    msg.setFileKey(path);
                    msg.setFileName(fileName);
                    msg.setDuration(duration);
                    msg.setVoiceStatus(1);
                    break;
                }
                case 7: {
                    msg.setContent(fileName);
                    msg.setFileKey(path);
                    msg.setFileName(fileName);
                    break;
                }
                case 4: {
                    msg.setContent(fileName);
                    msg.setFileKey(path);
                    msg.setFileName(fileName);
                    msg.setLatitude(latitude);
                    msg.setLongitude(longitude);
                    break;
                }
                case 1:
                case 10: {
                    String content = bodyJson.getString(JsonUtil.JK_CONTENT);
                    // U+2028 and U+2029 are the Unicode line and paragraph separators, and both
                    // are removed from the text. A missing content key throws here and lands in
                    // the fallback.
                    content = content.replaceAll("\u2028","").replaceAll("\u2029","");
                    msg.setContent(content);
                    break;
                }
            }
        } catch (Exception exception) {
            // Any failure turns the message into text: type 1 with the whole raw body as content,
            // so a body "hello" gives type 1 and content "hello". Fields set before the failure
            // are not rolled back; a body with a non-numeric timestamp keeps its parsed msgId but
            // ends up as type 1.
            msg.setType(1);
            msg.setContent(body);
        }

        return msg;
    }

    /**
     * Group version of parseReceiveChatMsg with the same defaults, type switch and text fallback;
     * it also sets the room name, and type 8 is accepted without setting content.
     */
    public static GroupMsg parseReceiveGroupMsg(GroupMsg msg, String body) {
        try {
            JSONObject bodyJson = new JSONObject(body);
            int msgType = Integer.valueOf(bodyJson.getString(JsonUtil.JK_MSGTYPE));
            msg.setType(msgType);
            String path = "";
            double latitude = 361;
            double longitude = 361;
            int duration = 0;
            String fileName = "";
            String gName = "";


            if (bodyJson.has(JK_MSGID)) {
                msg.setMsgId(bodyJson.getString(JK_MSGID));
            }

            if (bodyJson.has(JsonUtil.JK_VOICETIME)) {
                duration = Integer.valueOf(bodyJson.getString(JsonUtil.JK_VOICETIME));
            }
            if (bodyJson.has(JsonUtil.JK_FILEURL)) {
                path = bodyJson.getString(JsonUtil.JK_FILEURL);
            }

            if (bodyJson.has(JsonUtil.JK_LATITUDE)) {
                latitude = Double.valueOf(bodyJson.getString(JsonUtil.JK_LATITUDE));
            }
            if (bodyJson.has(JsonUtil.JK_LONGITUDE)) {
                longitude = Double.valueOf(bodyJson.getString(JsonUtil.JK_LONGITUDE));
            }
            if (bodyJson.has(JsonUtil.JK_FILENAME)) {
                fileName = bodyJson.getString(JsonUtil.JK_FILENAME);
            }
            if (bodyJson.has(JK_TIMESTAMP)) {
                String time = bodyJson.getString(JK_TIMESTAMP);
                msg.setCreateTime(Long.valueOf(time));
            }
            if (bodyJson.has(JsonUtil.JK_FILE_EXTRAINFO)) {
                msg.setExtraInfo(bodyJson.getString(JsonUtil.JK_FILE_EXTRAINFO));
            }
            // groupName is read first and a non-empty name replaces it: groupName g1 with name
            // Team gives Team, an empty name keeps g1, and with neither key the room name becomes
            // empty.
            if (bodyJson.has(JK_GROUPNAME)) {
                gName = bodyJson.getString(JK_GROUPNAME);
            }
            if (bodyJson.has(JK_GROUP_NAME)) {
                String name = bodyJson.getString(JK_GROUP_NAME);
                if (!TextUtils.isEmpty(name)) {
                    gName = name;
                }
            }
            msg.setRoomName(gName);
            msg.setChatName(bodyJson.optString(JsonUtil.JK_LAST_MSG_CHATNAME));

            switch (msgType) {
                case 2: {
                    msg.setContent(fileName);
                    msg.setFileKey(path);
                    msg.setFileName(fileName);
                    break;
                }
                case 3: {
                    msg.setContent(fileName);
                    msg.setFileKey(path);
                    msg.setFileName(fileName);
                    msg.setDuration(duration);
                    msg.setVoiceStatus(1);
                    break;
                }
                case 7: {
                    msg.setContent(fileName);
                    msg.setFileKey(path);
                    msg.setFileName(fileName);
                    break;
                }
                case 4: {
                    msg.setContent(fileName);
                    msg.setFileKey(path);
                    msg.setFileName(fileName);
                    msg.setLatitude(latitude);
                    msg.setLongitude(longitude);
                    break;
                }
                case 1:
                case 10: {
                    String content = bodyJson.getString(JsonUtil.JK_CONTENT);
                    content = content.replaceAll("\u2028","").replaceAll("\u2029","");
                    msg.setContent(content);
                    break;
                }

                case 8: {
                    msg.setType(8);
                    break;
                }
            }
        } catch (Exception exception) {
            msg.setType(1);
            msg.setContent(body);
        }

        return msg;
    }
    /**
     * Copies an outgoing request onto msg and reports whether parsing finished. Missing string
     * keys become empty strings through optString, a missing voiceTime becomes 0, and missing
     * coordinates become NaN through optDouble. It returns false, with msg partly filled and
     * nothing printed, when content is not a JSON object or when calls is present but not an
     * object.
     */
    public static boolean parseSendChatMsg(ChatMsg msg, String content) {
        boolean success = false;
        try {
            JSONObject msgData = new JSONObject(content);
            // For group messages the receiver is the group id from groupName and the room name
            // comes from groupDes; direct messages take the peer from imId.
            if (msg instanceof GroupMsg) {
                msg.setReceiver(msgData.optString(JK_GROUPNAME));
                ((GroupMsg) msg).setRoomName(msgData.optString(JK_GROUP_ROOMNAME));
            } else {
                msg.setReceiver(msgData.optString(JK_IMID));
            }

            msg.setContent(msgData.optString(JK_CONTENT));

            msg.setChatName(msgData.optString(JK_LAST_MSG_CHATNAME));
            msg.setMsgId(msgData.optString(JK_MSGID));
            msg.setExtraInfo(msgData.optString(JK_FILE_EXTRAINFO));

            // Only one source path is taken, checked in the order imageUrl, voiceUrl, fileUrl;
            // when none is present the source path on msg is left unchanged.
            if (msgData.has(JK_IMAGEURL)) {
                msg.setSrcPath(msgData.optString(JK_IMAGEURL));
            } else if (msgData.has(JK_VOICEURL)) {
                msg.setSrcPath(msgData.optString(JK_VOICEURL));
            } else if (msgData.has(JK_FILEURL)) {
                msg.setSrcPath(msgData.optString(JK_FILEURL));
            }
            if (msgData.has(JK_COMPRESSRATIO)) {
                String compress = msgData.getString(JK_COMPRESSRATIO);
                // A compressRatio of "1" marks the image as original and any other value clears
                // the flag; when the key is absent the flag keeps its previous value.
                msg.setOriginalImage("1".equals(compress));
            }
            if (msgData.has(JK_ATCALLER_CALLS)) {
                JSONObject atData = msgData.getJSONObject(JK_ATCALLER_CALLS);
                AtCaller atCaller = parseJSONToAtCaller(atData);
                msg.setAtCaller(atCaller);
            }
            msg.setDuration(msgData.optInt(JK_VOICETIME));

            msg.setLatitude(msgData.optDouble(JK_LATITUDE));
            msg.setLongitude(msgData.optDouble(JK_LONGITUDE));

            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Builds the header of an outgoing direct message body with the five keys parseReceiveChatMsg
     * reads back: msgType, msgId, chatName, timestamp and extraInfo. JSONObject.put drops a key
     * whose value is null instead of storing it.
     */
    public static JSONObject createSendChatMessageBodyJson(ChatMsg msg) {
        JSONObject json = new JSONObject();
        try {
            json.put(JK_MSGTYPE, msg.getType());
            json.put(JK_MSGID, msg.getMsgId());
            json.put(JK_LAST_MSG_CHATNAME, msg.getChatName());
            json.put(JK_TIMESTAMP, msg.getCreateTime());
            json.put(JK_FILE_EXTRAINFO, msg.getExtraInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * Group header: the same keys plus the room name under groupName, which parseReceiveGroupMsg
     * reads back as the room name unless a non-empty name key overrides it.
     */
    public static JSONObject createSendGroupMessageBodyJson(GroupMsg msg) {
        JSONObject json = new JSONObject();
        try {
            json.put(JK_MSGTYPE, msg.getType());
            json.put(JK_MSGID, msg.getMsgId());
            json.put(JK_GROUPNAME, msg.getRoomName());
            json.put(JK_LAST_MSG_CHATNAME, msg.getChatName());
            json.put(JK_TIMESTAMP, msg.getCreateTime());
            json.put(JK_FILE_EXTRAINFO, msg.getExtraInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    /**
     * Converts an AtCaller to JSON. The type is always written, and only type "more" adds a call
     * array with one {"imId": caller} object per caller, so callers a and b give
     * {"type":"more","call":[{"imId":"a"},{"imId":"b"}]}. Any exception is printed and the object
     * built so far is returned.
     */
    public static JSONObject parseAtCaller(AtCaller atCaller) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(JK_TYPE, atCaller.getType());

            if ("more".equals(atCaller.getType())) {

                JSONArray array = new JSONArray();
                for (String caller : atCaller.getCaller()) {
                    JSONObject object =  new JSONObject();
                    object.put(JK_IMNICKNAME,caller);

                    array.put(object);
                }


                jsonObject.put(JK_ATCALLER_CALL,array);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Inverse of parseAtCaller: reads the type and, for "more", each call entry's imId in array
     * order. On a missing key or a wrong shape the exception is printed and the AtCaller is
     * returned with whatever was set, so callers always receive a non-null object.
     */
    public static AtCaller parseJSONToAtCaller(JSONObject object) {
        AtCaller atCaller = new AtCaller();
        try {
            atCaller.setType(object.getString(JK_TYPE));
            if ("more".equals(atCaller.getType())) {
                JSONArray array = object.getJSONArray(JK_ATCALLER_CALL);
                int count = array.length();
                for (int i = 0; i < count; i++) {
                    JSONObject jsonCaller = array.getJSONObject(i);
                    String caller = jsonCaller.getString(JK_IMNICKNAME);
                    atCaller.addCaller(caller);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return atCaller;
    }


}
