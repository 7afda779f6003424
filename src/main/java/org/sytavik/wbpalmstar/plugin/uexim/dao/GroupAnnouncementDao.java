/*
 * Keeps one group announcement per room in a SQLite table, with the room JID stored in the `_id`
 * column. The constructor runs the helper's create-table statement so the table exists before any
 * read or write. Each method that reaches the database opens its own handle from the shared helper
 * and closes it, along with any cursor, in a finally block. SQLExceptions are printed and turned
 * into null or -1 instead of being thrown. addGroupAnnouncement tries an insert first and falls
 * back to an update that only replaces an older row.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.util.CloseUtils;

public class GroupAnnouncementDao {

    private GroupAnnouncementInfoDbHelper dbHelper;

    /**
     * Runs CREATE TABLE IF NOT EXISTS on every construction, so the table exists even when the
     * database file already existed and the helper's onCreate does not run again; any failure is
     * only printed.
     */
    public GroupAnnouncementDao(Context cxt) {
        dbHelper = new GroupAnnouncementInfoDbHelper(cxt);
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
            String sql = GroupAnnouncementInfoDbHelper.getCreateTableSql();
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the row whose `_id` equals the room JID and returns null if there is no row, the
     * cursor is null, or an SQLException occurs. The receiver comes from the argument, not from
     * the row, and the room name comes from the extraInfo1 column.
     */
    public GroupMsg getGroupAnnouncement(String roomJidName) {
        GroupMsg msg = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.query(GroupAnnouncementInfoDbHelper.getTableName(), null, "_id = ? ",
                    new String[]{roomJidName}, null, null, null);
            if (cursor == null) {
                return null;
            }
            int senderIndex = cursor.getColumnIndex("sender");
            int announceIndex = cursor.getColumnIndex(GroupAnnouncementInfoDbHelper.FIELD_GROUP_ANNOUNCE);
            int createTimeIndex = cursor.getColumnIndex("create_time");
            int msgStatusIndex = cursor.getColumnIndex("msgStatus");
            int extraInfoIndex = cursor.getColumnIndex("extraInfo");
            int roomNameIndex = cursor.getColumnIndex("extraInfo1");
            // Only the first row is read; `_id` is the table's primary key, so at most one row is
            // expected.
            if (!cursor.moveToNext()) {
                return null;
            }
            msg = new GroupMsg();
            msg.setSender(cursor.getString(senderIndex));
            msg.setContent(cursor.getString(announceIndex));
            msg.setReceiver(roomJidName);
            msg.setCreateTime(cursor.getLong(createTimeIndex));
            msg.setMsgStatus(cursor.getInt(msgStatusIndex));
            msg.setExtraInfo(cursor.getString(extraInfoIndex));
            msg.setRoomName(cursor.getString(roomNameIndex));
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The cursor is closed before the database it reads from.
            CloseUtils.close(cursor);
            CloseUtils.close(db);
        }
        return msg;
    }

    /**
     * Returns the new row id from the insert, or the number of rows changed by the fallback
     * update, as a string; returns null when msg is null or both steps give -1. Example: the
     * stored row has create_time 100 and msg has 200, so the insert fails, the update matches and
     * "1" is returned; with 50 instead, the update matches nothing and "0" is returned.
     */
    public String addGroupAnnouncement(GroupMsg msg) {
        long result = -1;
        SQLiteDatabase db = null;
        if (null == msg) {
            return null;
        }
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("_id", msg.getReceiver());
            cv.put(GroupAnnouncementInfoDbHelper.FIELD_GROUP_ANNOUNCE, msg.getContent());
            cv.put("create_time", msg.getCreateTime());
            cv.put("msgStatus", msg.getMsgStatus());
            cv.put("sender", msg.getSender());
            cv.put("extraInfo", msg.getExtraInfo());
            // The room name is written only when it is non-empty, so an update keeps the stored
            // name instead of clearing it.
            if (!TextUtils.isEmpty(msg.getRoomName())) {
                cv.put("extraInfo1", msg.getRoomName());
            }
            try {
                // Insert errors such as a duplicate `_id` are swallowed here; they leave result at
                // -1, which sends control to the update path.
                result = db.insert(GroupAnnouncementInfoDbHelper.getTableName(), null, cv);
            } catch (Exception e) {
            }
            if (result == -1) {
                // Row already exists: only overwrite it with a newer announcement. Arguments are
                // bound as text, so the time is cast to compare with the stored integer.
                String SQL_WHERE_ID_CREATE_TIME = "_id=? AND create_time< CAST(? AS INTEGER)";
                result = db.update(GroupAnnouncementInfoDbHelper.getTableName(), cv,
                        SQL_WHERE_ID_CREATE_TIME,
                        new String[]{msg.getReceiver(), msg.getCreateTime() + ""});
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            CloseUtils.close(db);
        }
        return result == -1 ? null : String.valueOf(result);
    }

    /**
     * Sets msgStatus on the room's row. Returns the number of rows updated, which is 0 when the
     * room has no row, or -1 on SQLException.
     */
    public long updateGroupAnnouncementReadState(String roomJidName, int readState) {
        long result = -1;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("msgStatus", readState);
            result = db.update(GroupAnnouncementInfoDbHelper.getTableName(), cv,
                    "_id=?", new String[]{roomJidName});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            CloseUtils.close(db);
        }
        return result;
    }

    /**
     * Overwrites the announcement text without the create_time check that addGroupAnnouncement
     * applies. The room name changes only when it is non-empty. Returns the number of rows
     * changed, or -1 on SQLException.
     */
    public long updateGroupAnnounceAndRoomName(String roomJidName, String announce, String roomName) {
        long result = -1;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(GroupAnnouncementInfoDbHelper.FIELD_GROUP_ANNOUNCE, announce);
            if (!TextUtils.isEmpty(roomName)) {
                cv.put("extraInfo1", roomName);
            }
            result = db.update(GroupAnnouncementInfoDbHelper.getTableName(), cv,
                    "_id=?", new String[]{roomJidName});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            CloseUtils.close(db);
        }
        return result;
    }

}
