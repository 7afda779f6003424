/*
 * Defines the announcement table's name and columns and the statement that creates it, and runs
 * that statement in onCreate; onUpgrade is left to the base helper. The DAO also runs the same
 * statement when it is constructed, which is why the statement uses IF NOT EXISTS.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class GroupAnnouncementInfoDbHelper extends BaseMsgDbHelper {

    private static final String TABLE_GROUP_INFO = "groupInfo_announcement_info";

    public static final String FIELD_GROUP_ANNOUNCE = "announcement";//群公告

    /**
     * Columns are declared without types, so SQLite keeps each value in the type it was bound
     * with. `_id` is the primary key and holds the room JID. Of the spare extraInfo columns, the
     * DAO uses extraInfo and extraInfo1, the latter for the room name.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_GROUP_INFO
            + "(_id PRIMARY KEY, create_time, " + FIELD_GROUP_ANNOUNCE + ", sender"
            + ", chatName, msgStatus, extraInfo"
            + ", extraInfo1, extraInfo2, extraInfo3, extraInfo4, extraInfo5, extraInfo6, extraInfo7)";

    public GroupAnnouncementInfoDbHelper(Context context) {
        super(context);
    }

    public static String getTableName() {
        return TABLE_GROUP_INFO;
    }


    public static String getCreateTableSql() {
        return CREATE_TABLE_SQL;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(getCreateTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
    }
}
