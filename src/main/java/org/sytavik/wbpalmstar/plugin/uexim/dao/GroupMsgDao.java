/*
 * Stores and queries group chat messages in a SQLite table reached through GroupMsgDbHelper, which
 * supplies the table name, the group name and the create-table SQL. Each public method opens its
 * own readable or writable database, runs one insert, update, delete or query, and closes the
 * database in a finally block, so no connection is held between calls. Every read that builds
 * messages passes its cursor to readCursorData, which turns rows into GroupMsg objects. Inserting
 * falls back to an update by id and then to a column upgrade with a retry. Marking messages read
 * can delete all read messages when the privilege manager disables saving, and deleting everything
 * broadcasts an intent to the app's own package.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexim.JsonUtil;
import org.sytavik.wbpalmstar.plugin.uexim.PrivilegeManager;
import org.sytavik.wbpalmstar.plugin.uexim.bean.AtCaller;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;

public class GroupMsgDao {
    public static final String TAG = "uexIM_GroupMsgDao";
    /**
     * Built in the constructor from the given user id; every method takes the table name from it,
     * and readCursorData and the delete-all broadcast take the group name from it.
     */
    private GroupMsgDbHelper dbHelper = null;
    /**
     * Kept for the privilege lookup in the mark-read methods and for sending the delete-all
     * broadcast.
     */
    private Context ctx;

    public GroupMsgDao(Context context, String userId) {
        dbHelper = new GroupMsgDbHelper(context, userId);
        ctx= context;
    }

    /**
     * @param chatMsg 所要插入的聊天信息
     * @return 插入在数据库中的id
     */
    public String addGroupMsg(GroupMsg chatMsg) {
        // Null input returns null, the same value the method returns when nothing could be stored.
        if (chatMsg == null) {
            return null;
        }
        long nResult = -1;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // The helper's create-table SQL is run before every insert, so the insert can run even
            // when the table has not been created yet.
            db.execSQL(dbHelper.getCreateTableSQL());
            ContentValues values = new ContentValues();
            // The message's own id is written into _id; when insert rejects the row and returns
            // -1, the update branch below treats it as an existing message with that id.
            values.put("_id", chatMsg.getMsgId());
            values.put("sender", chatMsg.getSender());
            values.put("content", chatMsg.getContent());
            values.put("create_time", chatMsg.getCreateTime());
            // The boolean is stored as 1 or 0, and readCursorData turns only 1 back into true.
            values.put("is_send_message", chatMsg.isSendMsg() ? 1 : 0);
            values.put("type", chatMsg.getType());
            values.put("send_state", chatMsg.getSendState());
            values.put("msgStatus", chatMsg.getMsgStatus());
            values.put("voiceStatus", chatMsg.getVoiceStatus());
            values.put("serverUrl", chatMsg.getFileKey());
            values.put("fileStatus", chatMsg.getFileDownloadStatus());
            values.put("chatName", chatMsg.getRoomName());
            // Only the columns of the message's type are filled: duration for type 3, the two
            // coordinates for type 4, the card uid for type 5. Other types leave all of these
            // columns out of the insert, and readCursorData reads them back only for the same
            // type.
            switch (chatMsg.getType()) {
                case 3: // 语音
                    values.put("duration", chatMsg.getDuration());
                    break;
                case 4: // 位置
                    values.put("longitude", chatMsg.getLongitude());
                    values.put("latitude", chatMsg.getLatitude());
                    break;
                case 5: // 名片
                    values.put("bizcard_uid", chatMsg.getBizCardUid());
                    break;

                default:
                    break;
            }
            values.put("extraInfo", chatMsg.getExtraInfo());
            // The at-mention goes into three generic extra columns: its type, whether it calls the
            // current user, and its full JSON form. Only the JSON column extraInfo3 is read back
            // by readCursorData, and updateGroupMsgById never writes any of the three.
            AtCaller atCaller = chatMsg.getAtCaller();
            if(atCaller!=null) {
                values.put("extraInfo1", atCaller.getType());
                values.put("extraInfo2", atCaller.isCallMe());
                values.put("extraInfo3", JsonUtil.parseAtCaller(atCaller).toString());
            }
            try {
                // insert normally reports failure by returning -1; the catch covers an exception,
                // which also leaves nResult at -1.
                nResult = db.insert(dbHelper.getTableName(), null, values);

            } catch (SQLException e) {
                Log.i(TAG, "insert fail:" + e.getMessage());
            }
            // A failed insert falls back to updating the row with the same id; that update also
            // gives -1 when no row matched, for example when the stored copy has a later
            // create_time.
            if (nResult == -1) {
                Log.i(TAG, "insert fail : updateGroupMsgById");
                nResult = updateGroupMsgById(chatMsg);
            }
            // If both insert and update failed and the helper can upgrade the table's columns, the
            // whole insert is run again and its result is returned.
            if (nResult == -1) {
                // The recursion ends once upgradeTableCumln returns false; the inner call opens
                // and closes its own database before this call's finally closes the outer one.
                if (dbHelper.upgradeTableCumln()) {
                    return addGroupMsg(chatMsg);
                }
            }
        } catch (SQLException e) {
            BDebug.e(TAG, "addGroupMsg() Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // On success the string is either the row id from insert or, after the fallback, the
        // number of updated rows, for example "1".
        if (nResult != -1) {
            return String.valueOf(nResult);
        }
        return null;
    }

    /**
     * 更新数据库中一条记录
     */
    public int updateGroupMsgById(GroupMsg chatMsg) {
        // Without an id no row can be addressed, so -1 is returned before the database is opened.
        if (chatMsg == null || chatMsg.getMsgId() == null) {
            return -1;
        }
        int nResult = -1;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // The row is overwritten only when its stored create_time is not later than the
            // incoming one. An incoming message with time 1000 replaces a stored row with time 900
            // or 1000 but leaves one with 1100 alone, and the method then returns -1. The time is
            // concatenated into the SQL, while the id is bound as an argument.
            String sqlWhere = "(" + "_id" + "=?"
                    + " AND " + "create_time" + "<="
                    + chatMsg.getCreateTime() + " )";
            ContentValues values = new ContentValues();
            values.put("sender", chatMsg.getSender());
            values.put("content", chatMsg.getContent());
            values.put("create_time", chatMsg.getCreateTime());
            values.put("is_send_message", chatMsg.isSendMsg() ? 1 : 0);
            values.put("type", chatMsg.getType());
            values.put("send_state", chatMsg.getSendState());
            values.put("msgStatus", chatMsg.getMsgStatus());
            values.put("voiceStatus", chatMsg.getVoiceStatus());
            values.put("serverUrl", chatMsg.getFileKey());
            values.put("fileStatus", chatMsg.getFileDownloadStatus());
            values.put("chatName", chatMsg.getRoomName());
            switch (chatMsg.getType()) {
                case 3: // 语音
                    values.put("duration", chatMsg.getDuration());
                    break;
                case 4: // 位置
                    values.put("longitude", chatMsg.getLongitude());
                    values.put("latitude", chatMsg.getLatitude());
                    break;
                case 5: // 名片
                    values.put("bizcard_uid", chatMsg.getBizCardUid());
                    break;
                default:
                    break;
            }
            values.put("extraInfo", chatMsg.getExtraInfo());
            nResult = db.update(dbHelper.getTableName(), values, sqlWhere,
                    new String[]{chatMsg.getMsgId()});
            // Zero matched rows becomes -1, so addGroupMsg treats "no row" and "error" alike;
            // after an SQLException nResult also stays -1.
            if (nResult < 1) {
                nResult = -1;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return nResult;
    }

    /**
     * 根据聊天消息的id删除记录
     * @param chatId  聊天id
     * @return   是否删除成功
     */
    public boolean deleteGroupMsgById(String chatId) {
        // A null id returns false without opening the database; true means at least one row with
        // that id was removed.
        if (chatId == null) {
            return false;
        }
        int effectedRows = 0;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sqlWhere = "_id" + "=?";
            effectedRows = db.delete(dbHelper.getTableName(), sqlWhere, new String[]{chatId});
        } catch (SQLException e) {
            BDebug.e(TAG, "deleteGroupMsgById() Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return effectedRows > 0 ? true : false;
    }

    /**
     * 删除所有阅读过的消息
     */
    public boolean deleteAllMarkMessage() {
        SQLiteDatabase db = null;
        boolean isSuc = false;
        try {
            db = dbHelper.getWritableDatabase();
            // Read messages carry msgStatus 2, the value markMsgRead writes.
            String sqlWhere = "msgStatus" + "=" + 2;// 已读
            db.delete(dbHelper.getTableName(), sqlWhere, null);
            // Success means the delete ran without an exception, not that any row was removed.
            isSuc = true;
        } catch (SQLException e) {
            BDebug.e(TAG, "deleteAllMarkMessage() Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return isSuc;
    }

    /**
     * 删除所有的消息
     */
    public boolean deleteAllGroupMsg() {
        SQLiteDatabase db = null;
        boolean isSuc = false;
        try {
            db = dbHelper.getWritableDatabase();
            db.delete(dbHelper.getTableName(), null, null);
            isSuc = true;
        } catch (SQLException e) {
            BDebug.e(TAG, "deleteAllGroupMsg() Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
            // The broadcast is sent from the finally block, so listeners get the helper's group
            // name even when the delete threw.
            sendDeleteAllMsgBroadCast(dbHelper.getGroupName());
        }
        return isSuc;
    }
    
    @SuppressLint("NewApi")
    private void sendDeleteAllMsgBroadCast(String id) {
        Intent msgIntent = new Intent("com.zywx.xmpp.intent.GROUP_MESSAGE_DELETE");
        msgIntent.putExtra("imid", id);
        // setPackage limits delivery to receivers in this app's own package; the group name
        // travels in the "imid" extra.
        msgIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(msgIntent);
    }

    /**
     * 根据id更新聊天信息表中的记录的发送状态
     * @param chatId    聊天信息的Id
     * @param sendState   聊天信息的发送状态
     * @return   是否更新成功
     */
    public boolean updateGroupMsgSendStateById(String chatId, int sendState) {
        // Null or empty ids return false; otherwise the result is true only when at least one row
        // changed.
        if (chatId == null || chatId.length() == 0) {
            return false;
        }
        int effectedRows = 0;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sqlWhere = "_id" + "=?";
            ContentValues values = new ContentValues(1);
            values.put("send_state", sendState);
            effectedRows = db.update(dbHelper.getTableName(), values, sqlWhere,
                    new String[]{chatId});
        } catch (SQLException e) {
            BDebug.e(TAG, "updateGroupMsgSendStateById() Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return effectedRows > 0 ? true : false;
    }

    /**
     * 更新聊天信息发送时间
     * @param chatId 聊天信息的id
     * @param time  发送时间
     */
    public boolean updateGroupMsgSendTimeById(String chatId, long time) {
        if (chatId == null || chatId.length() == 0) {
            return false;
        }
        int effectedRows = 0;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sqlWhere = "_id" + "=?";
            ContentValues values = new ContentValues(1);
            // Only create_time changes. This moves the message within the time-ordered queries
            // below and changes the create_time guard in updateGroupMsgById.
            values.put("create_time", time);
            effectedRows = db.update(dbHelper.getTableName(), values, sqlWhere,
                    new String[]{chatId});
        } catch (SQLException e) {
            BDebug.e(TAG, "updateGroupMsgSendTimeById() Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return effectedRows > 0 ? true : false;
    }

    /**
     * 更新聊天信息的发送状态sendState和文件的服务器地址
     * @param chatId  聊天信息的chatId
     * @param sendState 聊天信息发送状态
     * @param serverUrl 多媒体信息服务器地址
     */
    public boolean updateGroupMsgStateAndserverUrlById(String chatId, int sendState,
            String serverUrl) {

        if (chatId == null || chatId.length() == 0) {
            return false;
        }
        int effectedRows = 0;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sqlWhere = "_id" + "=?";
            ContentValues values = new ContentValues(2);
            values.put("send_state", sendState);
            // serverUrl is the column that addGroupMsg fills from the file key and that
            // readCursorData reads back as the file key.
            values.put("serverUrl", serverUrl);

            effectedRows = db.update(dbHelper.getTableName(), values, sqlWhere,
                    new String[]{chatId});
        } catch (SQLException e) {
            BDebug.e(TAG, "updateGroupMsgTimeAndStateAndserverUrlById() Exception:"
                    + e.getMessage());
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return effectedRows > 0 ? true : false;
    }

    /**
     * 获取最近的groupMsg列表
     * @param limit 获取的数量
     * @return 聊天记录列表
     */
    public List<GroupMsg> getRecentGroupMsgList(int limit) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<GroupMsg> list = null;
        try {
            db = dbHelper.getReadableDatabase();
            // The inner query picks the ids of the newest limit rows by create_time, and the outer
            // query returns those rows oldest first. With limit 3 and times 1, 2, 5, 7 the result
            // is 2, 5, 7.
            String sql = "SELECT * FROM " + dbHelper.getTableName() + " WHERE "
                    + " _id in ( SELECT " + "_id" + " FROM " + dbHelper.getTableName()
                    + " ORDER BY " + "create_time" + " desc "
                    + " LIMIT " + limit + ") ORDER BY " + "create_time";
            cursor = db.rawQuery(sql, new String[]{});
            list = readCursorData(cursor);
        } catch (SQLException e) {
            BDebug.e(TAG, "getRecentGroupMsgList()--->Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // Null is returned after an SQLException, while an empty table gives an empty list.
        return list;
    }

    public List<GroupMsg> getAllGroupMsgList() {
        SQLiteDatabase db = null;
        Cursor mCursor = null;
        List<GroupMsg> list = null;
        try {
            db = dbHelper.getReadableDatabase();
            // There is no ORDER BY, so rows come back in whatever order SQLite scans them.
            String sql = "SELECT * FROM " + dbHelper.getTableName();
            mCursor = db.rawQuery(sql, new String[]{});
            list = readCursorData(mCursor);
        } catch (SQLException e) {
            BDebug.e(TAG, "getAllGroupMsgList()--->Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return list;
    }

    /**
     * Turns every remaining row of the cursor into a GroupMsg, and a null cursor yields an empty
     * list. The caller owns the cursor and closes it afterwards.
     */
    private List<GroupMsg> readCursorData(Cursor cursor) {
        List<GroupMsg> list = new ArrayList<GroupMsg>();
        if (cursor != null) {
            // Indexes are looked up once per cursor. getColumnIndex returns -1 for a missing
            // column, and only extraInfo and extraInfo3 are checked for that below.
            int idColumn = cursor.getColumnIndex("_id");
            int senderColumn = cursor.getColumnIndex("sender");
            int contentColumn = cursor.getColumnIndex("content");
            int timeColumn = cursor.getColumnIndex("create_time");
            int typeColumn = cursor.getColumnIndex("type");
            int isSendColumn = cursor.getColumnIndex("is_send_message");
            int longitudeColumn = cursor.getColumnIndex("longitude");
            int latitudeColumn = cursor.getColumnIndex("latitude");
            int durationColumn = cursor.getColumnIndex("duration");
            int sendStateColumn = cursor.getColumnIndex("send_state");
            int bizCardUidColumn = cursor.getColumnIndex("bizcard_uid");
            int msgStatusColumn = cursor.getColumnIndex("msgStatus");
            int voiceStatusColumn = cursor.getColumnIndex("voiceStatus");
            int serverUrlColumn = cursor.getColumnIndex("serverUrl");
            int fileStatusColumn = cursor.getColumnIndex("fileStatus");
            int roomNameColumn = cursor.getColumnIndex("chatName");
            int extraInfoColumn = cursor.getColumnIndex("extraInfo");
            int atCallerColumn = cursor.getColumnIndex("extraInfo3");
            while (cursor.moveToNext()) {
                GroupMsg chatMsg = new GroupMsg();
                // The receiver is not stored per row; every message gets the helper's group name.
                chatMsg.setReceiver(dbHelper.getGroupName());
                chatMsg.setMsgId(cursor.getString(idColumn));
                chatMsg.setSender(cursor.getString(senderColumn));
                chatMsg.setContent(cursor.getString(contentColumn));
                chatMsg.setCreateTime(cursor.getLong(timeColumn));
                // Any stored value other than 1 reads as false.
                chatMsg.setSendMsg((cursor.getInt(isSendColumn) == 1 ? true : false));
                chatMsg.setCreateTime(cursor.getLong(timeColumn));
                chatMsg.setSendState(cursor.getInt(sendStateColumn));
                chatMsg.setMsgStatus(cursor.getInt(msgStatusColumn));
                chatMsg.setVoiceStatus(cursor.getInt(voiceStatusColumn));
                chatMsg.setFileKey(cursor.getString(serverUrlColumn));
                chatMsg.setFileDownloadStatus(cursor.getInt(fileStatusColumn));
                int type = cursor.getInt(typeColumn);
                chatMsg.setType(type);
                chatMsg.setRoomName(cursor.getString(roomNameColumn));
                // Type-specific fields are read only for the matching type, the same columns that
                // addGroupMsg fills.
                switch (chatMsg.getType()) {
                    case 3: // 语音
                        chatMsg.setDuration(cursor.getInt(durationColumn));
                        break;

                    case 4: // 位置
                        chatMsg.setLongitude(cursor.getDouble(longitudeColumn));
                        chatMsg.setLatitude(cursor.getDouble(latitudeColumn));
                        break;

                    case 5: // 名片
                        chatMsg.setBizCardUid(cursor.getString(bizCardUidColumn));
                        break;
                    default:
                        break;
                }
                if(extraInfoColumn!=-1)
                    chatMsg.setExtraInfo(cursor.getString(extraInfoColumn));
                // The at-mention is rebuilt only from the JSON in extraInfo3. A null or empty
                // string leaves it unset, and JSON that fails to parse is printed and skipped
                // while the message is still added.
                if(atCallerColumn!=-1) {
                    String atCaller = cursor.getString(atCallerColumn);
                    if (!TextUtils.isEmpty(atCaller)) {
                        JSONObject jo;
                        try {
                            jo = new JSONObject(atCaller);
                            chatMsg.setAtCaller(JsonUtil.parseJSONToAtCaller(jo));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                list.add(chatMsg);
            }
        }
        return list;
    }

    /**
     * 根据时间戳获取最近的groupMsg列表
     * @param time
     *            时间戳
     * @param limit
     *            Msg列表长度
     */
    public List<GroupMsg> getRecentGroupMsgList(long time, int limit) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<GroupMsg> list = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Pages backwards from a timestamp. The strict < excludes a message at exactly that
            // time, so passing the oldest shown message's time returns up to limit earlier
            // messages, oldest first. With time 5, limit 2 and times 1, 2, 5, 7 the result is 1,
            // 2.
            String sql = "SELECT * FROM " + dbHelper.getTableName() + " WHERE "
                    + " _id in ( SELECT " + "_id" + " FROM " + dbHelper.getTableName()
                    + " WHERE " + "create_time" + " < " + time + " ORDER BY " + "create_time"
                    + " desc " + " LIMIT " + limit + ") ORDER BY " + "create_time";
            cursor = db.rawQuery(sql, new String[]{});
            list = readCursorData(cursor);
        } catch (SQLException e) {
            BDebug.e(TAG, "getRecentChatMsgList()--->Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return list;
    }

    public List<GroupMsg> getRecentGroupMsgList(long time) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<GroupMsg> list = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Like the paged version but without LIMIT: every message older than time, oldest
            // first. The outer query reorders the rows, so the inner DESC does not affect the
            // result.
            String sql = "SELECT * FROM " + dbHelper.getTableName() + " WHERE "
                    + " _id in ( SELECT " + "_id" + " FROM " + dbHelper.getTableName()
                    + " WHERE " + "create_time" + " < " + time + " ORDER BY " + "create_time"
                    + " desc " + ") ORDER BY " + "create_time";
            cursor = db.rawQuery(sql, new String[]{});
            list = readCursorData(cursor);
        } catch (SQLException e) {
            BDebug.e(TAG, "getRecentChatMsgList()--->Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return list;
    }

    public boolean deleteRecordById(String id) {
        boolean result = false;
        SQLiteDatabase db = null;
        long count = -1;
        try {
            db = dbHelper.getWritableDatabase();
            String sqlWhere = "_id" + "=?";
            // The id is bound as an argument and matched against _id.
            count = db.delete(dbHelper.getTableName(), sqlWhere, new String[]{id});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // True only when at least one row was removed; after an SQLException count stays -1, so
        // false is returned.
        if (count <= 0) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /***
     * 获取未读的消息数
     */
    public int getUnreadMsgCount() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int count = -1;
        try {
            db = dbHelper.getWritableDatabase();
            // Unread messages have msgStatus 1. The result is the cursor's row count, and -1 is
            // returned when the query throws.
            String sql = "SELECT * FROM " + dbHelper.getTableName() + " WHERE "
                    + "msgStatus" + " = " + 1; // 未读
            cursor = db.rawQuery(sql, new String[]{});
            count = cursor.getCount();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return count;
    }

    /**
     * 根据ID消息设置成已读状态
     * @param id
     */
    public void markMsgRead(String id) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sqlWhere = "_id" + "=?";
            ContentValues values = new ContentValues();
            values.put("msgStatus", 2);
            // A null id marks every message in the table as read.
            if (id == null) {
                db.update(dbHelper.getTableName(), values, null, null);
            } else {
                db.update(dbHelper.getTableName(), values, sqlWhere, new String[]{id});
            }
            // When the privilege manager disables saving messages, all read messages are deleted
            // right after marking, so a message marked here is removed at once.
            if(!PrivilegeManager.getInstance(ctx).isEnableSaveMessage()){
                deleteAllMarkMessage();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 根据ID语音消息设置成已读状态
     * @param id
     */
    public void markVoiceRead(String id) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sqlWhere = "_id" + "=?";
            ContentValues values = new ContentValues();
            // Only voiceStatus is set, to 2, and msgStatus is left as it was. The delete below
            // therefore removes only messages whose msgStatus is already 2, which need not include
            // this one.
            values.put("voiceStatus", 2);
            db.update(dbHelper.getTableName(), values, sqlWhere, new String[]{id});
            if(!PrivilegeManager.getInstance(ctx).isEnableSaveMessage()){
                deleteAllMarkMessage();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 根据聊天消息的id，获取聊天消息
     * @param chatId  聊天消息的id
     * @return 这个id的聊天信息，如果没有，则返回null
     */
    public GroupMsg getGroupMsgById(String chatId) {
        SQLiteDatabase db = null;
        Cursor mCursor = null;
        List<GroupMsg> list = null;
        try {
            db = dbHelper.getReadableDatabase();
            String sql = "SELECT * FROM " + dbHelper.getTableName() + " WHERE "
                    + "_id" + " =?";
            // When several rows match, only the first one read is returned; null is returned when
            // none match or the query fails.
            mCursor = db.rawQuery(sql, new String[]{chatId});
            list = readCursorData(mCursor);
        } catch (SQLException e) {
            BDebug.e(TAG, "getChatMsgById()--->Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * 获取content中包含指定字符串的聊天信息列表
     * @param fromTime 手机端当前展示的消息集合中最早的一条消息 创建的时间戳
     * @param content   所要匹配的字符串
     * @param limit  返回聊天信息的个数
     * @param type  所要返回的ChatMsg 类型
     * @return 所有满足条件的ChatMsg列表，出错时返回null
     */
    public List<GroupMsg> getGroupMsgByContent(long fromTime, String content, int limit, int type) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<GroupMsg> list = null;
        try {
            db = dbHelper.getReadableDatabase();
            // Matches content with LIKE around the search text, limited to the given type and to
            // messages older than fromTime. It takes the newest limit matches and returns them
            // oldest first.
            String sql = "SELECT * FROM " + dbHelper.getTableName() + " WHERE "
                    + " _id in ( SELECT " + "_id" + " FROM " + dbHelper.getTableName()
                    + " WHERE " + "content" + " LIKE ? "
                    + " AND " + "create_time" + " < " + fromTime
                    + " AND " + "type" + " = " + type
                    + " ORDER BY " + "create_time" + " DESC LIMIT "
                    + limit + ") ORDER BY " + "create_time";
            // LIKE treats _ and % as wildcards. When the text contains either one, each is escaped
            // with a backslash and the query switches to one that declares backslash as the escape
            // character. Searching for "50%" binds "%50\%%", which matches only a literal percent
            // sign.
            if(content.contains("_") || content.contains("%")){
                content = content.replace("_","\\_").replace("%","\\%");
                sql = "SELECT * FROM " + dbHelper.getTableName() + " WHERE "
                        + " _id in ( SELECT " + "_id" + " FROM " + dbHelper.getTableName()
                        + " WHERE " + "content" + " LIKE ? escape '\\' "
                        + " AND " + "create_time" + " < " + fromTime
                        + " AND " + "type" + " = " + type
                        + " ORDER BY " + "create_time" + " DESC LIMIT "
                        + limit + ") ORDER BY " + "create_time";
            }
            cursor = db.rawQuery(sql, new String[]{"%" + content + "%"});
            list = readCursorData(cursor);
        } catch (SQLException e) {
            BDebug.e(TAG, "getGroupMsgByContent()--->Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // Null is returned after an SQLException; no match gives an empty list.
        return list;
    }

    /**
     *  根据chatId 更新聊天信息 多媒体信息的下载状态
     * @param chatId    聊天信息的Id
     * @param fileState  多媒体信息的下载状态
     */
    public boolean updateGroupMsgFileStateById(String chatId, int fileState) {
        if (chatId == null || chatId.length() == 0) {
            return false;
        }
        int effectedRows = 0;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sqlWhere = "_id" + "=?";
            ContentValues values = new ContentValues(1);
            // fileStatus is the column that readCursorData exposes as the file download status.
            values.put("fileStatus", fileState);
            effectedRows = db.update(dbHelper.getTableName(), values, sqlWhere,
                    new String[]{chatId});
        } catch (SQLException e) {
            BDebug.e(TAG, "updateChatMsgFileStateById() "
                    + "Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return effectedRows > 0 ? true : false;
    }

    /**
     * 更新聊天组名
     * @param roomName 聊天组名
     */
    public boolean updateRoomName(String roomName){
        if(roomName ==null){
            return false;
        }
        boolean result = false;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues(1);
            values.put("chatName", roomName);
            // There is no where clause, so every message in this table gets the new room name.
            // True is returned whenever the update does not throw; an SQLException falls through
            // to return false.
            db.update(dbHelper.getTableName(), values, null,
                    null);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return result;
    }
}
