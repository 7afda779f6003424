/*
 * Exercises JsonUtil against messages built through MessageFactory and tables written in a
 * Robolectric app's storage. It covers the group message list with its files and stalled uploads,
 * the send and receive JSON round trips, mention and fallback parsing, roster and member output,
 * and the recent conversation list with its unread counts. Each test checks the JSON values a web
 * page would read.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexim.bean.AtCaller;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatUser;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupAnnouncementDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.MsgTableDbHelper;

/**
 * Robolectric supplies an application context with a files directory and a working SQLite
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void groupListReportsThumbnailsMissingFilesAndStalledUploads() throws Exception {
        String path = context.getFilesDir().getPath();
        // The chat path gets p.jpg and its thumbnail, while gone.jpg is never created.
        assertTrue(new File(path, "ThumbnailPic").mkdirs());
        assertTrue(new File(path, "p.jpg").createNewFile());
        assertTrue(new File(path, "ThumbnailPic/p.jpg").createNewFile());
        GroupMsg text = MessageFactory.getInstance().createSendGroupTextMsg("team", "alice", "hi");
        GroupMsg image = MessageFactory.getInstance().createSendGroupPhotoMsg("team", "alice", "p.jpg");
        // No upload is registered for this message in UploaderWorker, so its sending state is
        // reported as failed.
        image.setSendState(JsonUtil.SEND_STATUS_SENDING);
        GroupMsg gone = MessageFactory.getInstance().createSendGroupPhotoMsg("team", "alice", "gone.jpg");
        // Marked as downloaded, yet the file is missing, so the list reports dlstatus 0.
        gone.setFileDownloadStatus(1);

        JSONArray list = JsonUtil.combineChatGroupListJson(Arrays.asList(text, image, gone), path, "team");
        assertEquals(Arrays.asList("hi", "alice", "team"), Arrays.asList(list.getJSONObject(0).get("content"),
                list.getJSONObject(0).get("msgSender"), list.getJSONObject(0).get("groupID")));
        JSONObject photo = list.getJSONObject(1);
        // The thumbnail path is the chat path, then ThumbnailPic, then the file name, as
        // ChatFileManager lays it out.
        assertEquals(path + "/ThumbnailPic/p.jpg", photo.get("thumbnailPath"));
        assertEquals(JsonUtil.SEND_STATUS_SEND_FAIL, photo.get("sendStatus"));
        assertEquals(0, list.getJSONObject(2).get("dlstatus"));
    }

    @Test
    public void sendJsonRoundTripsThroughTheGroupBody() {
        GroupMsg sent = MessageFactory.createSendGroupMsgByType(3);
        // Keys map as follows: groupName to receiver, groupDes to room name, voiceUrl to source
        // path, voiceTime to duration, and calls.type to the mention type.
        assertTrue(JsonUtil.parseSendChatMsg(sent, "{\"groupName\":\"team\",\"groupDes\":\"Team\",\"msgId\":\"v1\","
                + "\"voiceUrl\":\"/sd/v.amr\",\"voiceTime\":4,\"calls\":{\"type\":\"all\"}}"));
        assertEquals(Arrays.asList("team", "Team", "/sd/v.amr", 4, "all"), Arrays.asList(sent.getReceiver(),
                sent.getRoomName(), sent.getSrcPath(), sent.getDuration(), sent.getAtCaller().getType()));
        // The body built from the sent message, parsed into a fresh GroupMsg, keeps the type,
        // msgId, room name and create time.
        GroupMsg received = JsonUtil.parseReceiveGroupMsg(new GroupMsg(),
                JsonUtil.createSendGroupMessageBodyJson(sent).toString());
        assertEquals(Arrays.asList(3, "v1", "Team", sent.getCreateTime()), Arrays.asList(received.getType(),
                received.getMsgId(), received.getRoomName(), received.getCreateTime()));
        // Malformed JSON makes the send parser return false.
        assertFalse(JsonUtil.parseSendChatMsg(new ChatMsg(), "{broken"));
    }

    @Test
    public void atCallerRoundTripsAndReceiveParsingCleansOrFallsBack() {
        AtCaller caller = new AtCaller();
        caller.setType("more");
        caller.addCaller("bob");
        caller.addCaller("carol");
        // Turning the mention into JSON and back keeps its type and its callers in order.
        AtCaller back = JsonUtil.parseJSONToAtCaller(JsonUtil.parseAtCaller(caller));
        assertEquals(Arrays.asList("more", Arrays.asList("bob", "carol")), Arrays.asList(back.getType(), back.getCaller()));

        // A body that is not JSON becomes a text message, type 1, with the whole body as its
        // content.
        ChatMsg plain = JsonUtil.parseReceiveChatMsg(new ChatMsg(), "not json");
        assertEquals(Arrays.asList(1, "not json"), Arrays.asList(plain.getType(), plain.getContent()));
        // msgType may arrive as a string, and the separators U+2028 and U+2029 are stripped, so a,
        // b and c join to abc.
        ChatMsg text = JsonUtil.parseReceiveChatMsg(new ChatMsg(), "{\"msgType\":\"1\",\"content\":\"a\u2028b\u2029c\"}");
        assertEquals("abc", text.getContent());

        // The latitude arrives as a string and the longitude as a number. The event's content
        // joins them as latitude,longitude, and resPath is the chat path plus the file name.
        GroupMsg place = JsonUtil.parseReceiveGroupMsg(new GroupMsg(),
                "{\"msgType\":4,\"fileName\":\"Park\",\"latitude\":\"39.9\",\"longitude\":116.4}");
        JSONObject event = JsonUtil.combineReceiveGroupMsgJson(place, new ChatFileManager("/sd/chat"));
        assertEquals(Arrays.asList("39.9,116.4", "Park", "/sd/chat/Park"),
                Arrays.asList(event.opt("content"), event.opt("fileName"), event.opt("resPath")));
    }

    @Test
    public void rosterMembersSearchAndPathsJson() throws Exception {
        RosterEntry entry = new RosterEntry("bob@x.im", "Bob", "both", null,
                Arrays.asList(new RosterGroup("friends"), new RosterGroup("work")));
        JSONObject roster = JsonUtil.createRosterMsgString(Collections.singletonList(entry)).getJSONObject(0);
        // group_size counts the entry's groups: friends and work give 2.
        assertEquals(Arrays.asList("bob@x.im", "Bob", 2), Arrays.asList(roster.get("user"), roster.get("name"),
                roster.get("group_size")));
        assertEquals("work", JsonUtil.createRosterGroupMsgString(Arrays.asList(new RosterGroup("work")))
                .getJSONObject(0).get("name"));
        MUCAdmin.Item item = new MUCAdmin.Item("member", "participant");
        item.setJid("bob@x.im");
        item.setNick("bob");
        // A member's name joins jid, nick and role with commas.
        assertEquals("bob@x.im,bob,participant", JsonUtil.createChatGroupRoomMemebers(
                Collections.singletonList(new Affiliate(item))).getJSONObject(0).get("name"));
        HashMap<String, String> user = new HashMap<String, String>();
        user.put("username", "carol");
        assertEquals("carol", JsonUtil.createSearchUserJson(Collections.singletonList(user)).getJSONObject(0).get("user"));
        assertEquals("dave", JsonUtil.combineMasKListJson(Arrays.asList("dave")).getJSONObject(0).get("user"));
        // The head path sits under message.avatar and the upload path under dataValue.pathurl; a
        // missing pathurl gives null.
        assertEquals("/h.png", JsonUtil.parseGroupHeadPath("{\"message\":{\"avatar\":\"/h.png\"}}"));
        assertEquals("/u.jpg", JsonUtil.parseUploadPath("{\"dataValue\":{\"pathurl\":\"/u.jpg\"}}"));
        assertNull(JsonUtil.parseUploadPath("{\"dataValue\":{}}"));
    }

    @Test
    public void recentListFillsCountsSendersAndRoomNames() throws Exception {
        // Initialised before the list is built, as in ImExample.
        EUExUtil.init(context);
        GroupMsg mention = MessageFactory.createReceiveGroupMsg("team", "carol");
        mention.setMsgId("g1");
        mention.setType(1);
        mention.setContent("hey");
        // Stores carol's message so the group row has a sender to report.
        new GroupMsgDao(context, "team").addGroupMsg(mention);
        GroupMsg announcement = MessageFactory.createReceiveGroupMsg("team", "alice");
        announcement.setRoomName("Team Room");
        // The stored announcement supplies Team Room as the group's display name, because the
        // group row sets no room name.
        new GroupAnnouncementDao(context).addGroupAnnouncement(announcement);
        MsgTableDbHelper chatTable = new MsgTableDbHelper(context, ChatMsgDao.TABLE_PREFIX, "dave@x.im");
        SQLiteDatabase db = chatTable.getWritableDatabase();
        db.execSQL(chatTable.getCreateTableSQL());
        // Rows c1 to c3 get create_time 1 to 3. Only c1 is sent and only c3 is unread (msgStatus
        // 1), so the count comes to 1.
        for (int i = 1; i <= 3; i++) {
            ContentValues row = new ContentValues();
            row.put("_id", "c" + i);
            row.put("create_time", i);
            row.put("is_send_message", i == 1 ? 1 : 0);
            row.put("msgStatus", i == 3 ? 1 : 2);
            db.insert(chatTable.getTableName(), null, row);
        }
        db.close();

        ChatUser group = new ChatUser();
        group.setImID("team");
        group.setMessageType(2);
        group.setLastMsgType(1);
        group.setLastMsgContent("hey");
        // A caller message id adds the [Mentioned you] prefix to the group's summary.
        group.setCallerMsgId("g1");
        ChatUser single = new ChatUser();
        single.setImID("dave@x.im");
        single.setMessageType(1);
        // Type 2 with no content still shows as [Image].
        single.setLastMsgType(2);
        JSONArray list = JsonUtil.combineChatListWithLastMsgJson(Arrays.asList(group, single), context);
        JSONObject first = list.getJSONObject(0);
        assertEquals(Arrays.asList(1, "carol", "Team Room", "[Mentioned you]hey"), Arrays.asList(
                first.get("unreadCount"), first.get("msgSender"), first.get("groupDes"), first.get("content")));
        JSONObject second = list.getJSONObject(1);
        // The peer row reports its imID as the sender and counts only c3 as unread.
        assertEquals(Arrays.asList(1, "dave@x.im", "[Image]"),
                Arrays.asList(second.get("unreadCount"), second.get("msgSender"), second.get("content")));
    }
}
