/*
 * Each call opens the shared database, makes sure the peer's table exists, runs one query and
 * closes what it opened, so an instance holds no open handle between calls. Rows come back as
 * ChatMsg objects whose receiver is always the peer.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.util.CloseUtils;

/**
 * Reads the one-to-one messages with one peer, kept in that peer's table of the shared database.
 * The table is created on first use, so a peer with no messages reads as empty.
 */
public class ChatMsgDao {
    public static final String TABLE_PREFIX = "chat_";
    private final MsgTableDbHelper dbHelper;
    private final String imId;

    public ChatMsgDao(Context context, String imId) {
        dbHelper = new MsgTableDbHelper(context, TABLE_PREFIX, imId);
        this.imId = imId;
    }

    /**
     * The newest limit messages, oldest first; empty on an SQL error.
     */
    public List<ChatMsg> getRecentChatMsgList(int limit) {
        List<ChatMsg> list = new ArrayList<ChatMsg>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Creating the table first makes a peer with no history read as an empty result
            // instead of an SQL error.
            db.execSQL(dbHelper.getCreateTableSQL());
            // The limit is passed as text: with limit 20 the 20 rows with the largest create_time
            // come first.
            cursor = db.query(dbHelper.getTableName(), null, null, null, null, null,
                    "create_time DESC", String.valueOf(limit));
            while (cursor.moveToNext()) {
                ChatMsg chatMsg = new ChatMsg();
                chatMsg.setReceiver(imId);
                chatMsg.setMsgId(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                chatMsg.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
                chatMsg.setCreateTime(cursor.getLong(cursor.getColumnIndexOrThrow("create_time")));
                chatMsg.setSendMsg(cursor.getInt(cursor.getColumnIndexOrThrow("is_send_message")) == 1);
                chatMsg.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                chatMsg.setSendState(cursor.getInt(cursor.getColumnIndexOrThrow("send_state")));
                chatMsg.setMsgStatus(cursor.getInt(cursor.getColumnIndexOrThrow("msgStatus")));
                // Inserting at the front reverses the descending order: rows read as 3, 2, 1 leave
                // the list as 1, 2, 3.
                list.add(0, chatMsg);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            CloseUtils.close(cursor);
            // Closed in finally, so an error still releases the cursor and the database.
            CloseUtils.close(db);
        }
        return list;
    }

    /**
     * Counts the unread (msgStatus 1) messages; -1 on an SQL error.
     */
    public int getUnreadMsgCount() {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.execSQL(dbHelper.getCreateTableSQL());
            SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM "
                    + dbHelper.getTableName() + " WHERE msgStatus = ?");
            // Binds 1, the unread message state, to the single placeholder.
            statement.bindLong(1, 1);
            try {
                return (int) statement.simpleQueryForLong();
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // ChatGroupDao clamps -1 to 0, but ChatUserDao hands it on unchanged.
            return -1;
        } finally {
            CloseUtils.close(db);
        }
    }
}
