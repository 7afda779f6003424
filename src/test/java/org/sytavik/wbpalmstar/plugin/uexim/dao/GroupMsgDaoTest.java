/*
 * Checks GroupMsgDao, which stores the messages of one group room in a table chosen by the room
 * address given to its constructor. Rows are keyed by msgId: adding an existing id keeps the
 * stored row unless the new copy is newer. The tests cover unread counts, deletion of read rows
 * when PrivilegeManager forbids saving, updates by id, literal LIKE search, the broadcast sent on
 * delete-all, and adding missing columns to a table created earlier.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.plugin.uexim.MessageFactory;
import org.sytavik.wbpalmstar.plugin.uexim.PrivilegeManager;
import org.sytavik.wbpalmstar.plugin.uexim.bean.AtCaller;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;

@RunWith(RobolectricTestRunner.class)
public class GroupMsgDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The table is tied to this room address; a GroupMsgDbHelper built with the same address
     * reaches the same table in the upgrade test.
     */
    private final GroupMsgDao dao = new GroupMsgDao(context, "team@muc.x.im");

    /**
     * Starts from the factory's received-message defaults, which begin unread, then sets id,
     * plain-text type 1, content and time.
     */
    private static GroupMsg received(String id, String content, long time) {
        GroupMsg msg = MessageFactory.createReceiveGroupMsg("team", "carol");
        msg.setMsgId(id);
        msg.setType(1);
        msg.setContent(content);
        msg.setCreateTime(time);
        return msg;
    }

    private List<String> contents(List<GroupMsg> list) {
        List<String> contents = new ArrayList<String>();
        for (GroupMsg msg : list) {
            contents.add(msg.getContent());
        }
        return contents;
    }

    @Test
    public void messagesAreStoredAndTheNewerCopyWins() {
        // A non-null result means the row was written. The newer message goes in first to show the
        // list comes back in create-time order.
        assertNotNull(dao.addGroupMsg(received("b", "second", 2000)));
        assertNotNull(dao.addGroupMsg(received("a", "first", 1000)));
        assertEquals(Arrays.asList("first", "second"), contents(dao.getRecentGroupMsgList(10)));
        // Same id with time 900, older than the stored 1000: null is returned and the row is
        // unchanged.
        assertNull(dao.addGroupMsg(received("a", "older", 900)));
        // 1500 is newer than 1000, so the row is replaced and "1" is returned.
        assertEquals("1", dao.addGroupMsg(received("a", "edited", 1500)));
        assertEquals(Arrays.asList("edited", "second"), contents(dao.getRecentGroupMsgList(10)));
        // Only rows older than 2000 are returned. "edited" at 1500 qualifies, while "second" at
        // exactly 2000 does not.
        assertEquals(Arrays.asList("edited"), contents(dao.getRecentGroupMsgList(2000, 10)));
    }

    @Test
    public void readMessagesAreCountedAndDeletedWhenSavingIsNotAllowed() {
        dao.addGroupMsg(received("a", "first", 1000));
        dao.addGroupMsg(received("b", "second", 2000));
        assertEquals(2, dao.getUnreadMsgCount());
        dao.markMsgRead("a");
        assertEquals(1, dao.getUnreadMsgCount());
        // Marking a message read sets its status to 2 and drops the unread count from 2 to 1.
        assertEquals(2, dao.getGroupMsgById("a").getMsgStatus());
        PrivilegeManager privileges = PrivilegeManager.getInstance(context);
        // With saving forbidden, marking b read deletes read rows. The final count of zero shows
        // that a, read earlier, is removed as well.
        privileges.setEnableSaveMessage(false);
        try {
            dao.markMsgRead("b");
        } finally {
            privileges.setEnableSaveMessage(true);
        }
        assertEquals(0, dao.getAllGroupMsgList().size());
    }

    @Test
    public void updatesAndDeletesReachTheOneRowOfTheirId() {
        dao.addGroupMsg(received("a", "first", 1000));
        dao.addGroupMsg(received("b", "second", 2000));
        // Each update returns true when it changed a row. This one sets the send state and the
        // file key together.
        assertTrue(dao.updateGroupMsgStateAndserverUrlById("a", 2, "key-1"));
        assertTrue(dao.updateGroupMsgFileStateById("a", 1));
        assertTrue(dao.updateGroupMsgSendTimeById("a", 1234));
        assertTrue(dao.updateRoomName("Team"));
        // Only row a gets voice status 2; row b keeps 0.
        dao.markVoiceRead("a");
        GroupMsg stored = dao.getGroupMsgById("a");
        assertEquals(Arrays.asList(2, "key-1", 1, 1234L, 2, "Team"), Arrays.asList(stored.getSendState(),
                stored.getFileKey(), stored.getFileDownloadStatus(), stored.getCreateTime(),
                stored.getVoiceStatus(), stored.getRoomName()));
        assertEquals(0, dao.getGroupMsgById("b").getVoiceStatus());
        // No row has this id, so the update reports false.
        assertFalse(dao.updateGroupMsgSendStateById("unknown", 2));
        assertTrue(dao.deleteGroupMsgById("a"));
        assertNull(dao.getGroupMsgById("a"));
        assertEquals(Arrays.asList("second"), contents(dao.getAllGroupMsgList()));
    }

    @Test
    public void contentSearchTakesWildcardsLiterally() {
        dao.addGroupMsg(received("a", "50% off", 1000));
        dao.addGroupMsg(received("b", "500 off", 1100));
        // The % in the query is matched literally. "500 off" would match an unescaped LIKE "50%"
        // pattern but is not returned.
        assertEquals(Arrays.asList("50% off"), contents(dao.getGroupMsgByContent(5000, "50%", 10, 1)));
    }

    @Test
    public void deletingAllBroadcastsTheGroup() {
        final List<String> deleted = new ArrayList<String>();
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context ctx, Intent intent) {
                deleted.add(intent.getStringExtra("imid"));
            }
        }, new IntentFilter("com.zywx.xmpp.intent.GROUP_MESSAGE_DELETE"), Context.RECEIVER_NOT_EXPORTED);
        dao.addGroupMsg(received("a", "first", 1000));
        assertTrue(dao.deleteAllGroupMsg());
        // Broadcasts are delivered on the main looper; idling it runs onReceive before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // The "imid" extra carries the address of the room whose messages were deleted.
        assertEquals(Arrays.asList("team@muc.x.im"), deleted);
        assertEquals(0, dao.getAllGroupMsgList().size());
    }

    @Test
    public void olderTableIsUpgradedOnAddAndTheAddReportsTheRow() {
        GroupMsgDbHelper helper = new GroupMsgDbHelper(context, "team@muc.x.im");
        SQLiteDatabase db = helper.getWritableDatabase();
        // Creates the table without the column that holds the mention type. Reading "all" back
        // below shows that addGroupMsg added the missing column before inserting.
        db.execSQL("CREATE TABLE " + helper.getTableName() + "(_id PRIMARY KEY, sender, content, create_time,"
                + " is_send_message, type, send_state, msgStatus, voiceStatus, serverUrl, fileStatus, chatName,"
                + " duration, longitude, latitude, bizcard_uid)");
        // Closes this connection so the DAO opens its own and sees the table created here.
        db.close();
        GroupMsg msg = received("a", "hi @bob", 1000);
        msg.setAtCaller(new AtCaller());
        msg.getAtCaller().setType("all");
        assertNotNull(dao.addGroupMsg(msg));
        assertEquals("all", dao.getGroupMsgById("a").getAtCaller().getType());
    }
}
