/*
 * Checks GroupAnnouncementDao, which keeps one announcement row per group, keyed by the receiver
 * name. addGroupAnnouncement compares creation times: it returns "1" when a newer announcement
 * replaces the stored one and "0" when the stored one is kept. The update methods return how many
 * rows they changed, so an unknown group gives 0.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;

@RunWith(RobolectricTestRunner.class)
public class GroupAnnouncementDaoTest {
    private final GroupAnnouncementDao dao = new GroupAnnouncementDao(RuntimeEnvironment.getApplication());

    /**
     * Every announcement here has receiver "team", so all of them target the same row. Only the
     * text, time and room name vary.
     */
    private static GroupMsg announcement(String text, long time, String roomName) {
        GroupMsg msg = new GroupMsg();
        msg.setReceiver("team");
        msg.setSender("alice");
        msg.setContent(text);
        msg.setCreateTime(time);
        msg.setMsgStatus(1);
        msg.setRoomName(roomName);
        return msg;
    }

    @Test
    public void newerAnnouncementReplacesTheStoredOne() {
        // Stores the first row with time 2000.
        dao.addGroupAnnouncement(announcement("first", 2000, "Team"));
        assertEquals(Arrays.asList("first", "alice", "Team", 2000L), Arrays.asList(
                dao.getGroupAnnouncement("team").getContent(), dao.getGroupAnnouncement("team").getSender(),
                dao.getGroupAnnouncement("team").getRoomName(), dao.getGroupAnnouncement("team").getCreateTime()));
        // 1000 is older than the stored 2000, so nothing is written and "0" comes back.
        assertEquals("0", dao.addGroupAnnouncement(announcement("older", 1000, "Old")));
        assertEquals("first", dao.getGroupAnnouncement("team").getContent());
        // 3000 is newer, so the text is replaced. The empty room name does not overwrite the
        // stored "Team", as the next assertion shows.
        assertEquals("1", dao.addGroupAnnouncement(announcement("newer", 3000, "")));
        assertEquals(Arrays.asList("newer", "Team"), Arrays.asList(dao.getGroupAnnouncement("team").getContent(),
                dao.getGroupAnnouncement("team").getRoomName()));
    }

    @Test
    public void readStateAndTextUpdatesReachTheStoredRow() {
        dao.addGroupAnnouncement(announcement("first", 2000, "Team"));
        // Changes the one row for "team". The unknown group on the next line matches no row and
        // returns 0.
        assertEquals(1, dao.updateGroupAnnouncementReadState("team", 2));
        assertEquals(0, dao.updateGroupAnnouncementReadState("other", 2));
        // Changes the text and the room name together in one update of the same row.
        assertEquals(1, dao.updateGroupAnnounceAndRoomName("team", "edited", "Renamed"));
        GroupMsg stored = dao.getGroupAnnouncement("team");
        assertEquals(Arrays.asList(2, "edited", "Renamed"),
                Arrays.asList(stored.getMsgStatus(), stored.getContent(), stored.getRoomName()));
    }
}
