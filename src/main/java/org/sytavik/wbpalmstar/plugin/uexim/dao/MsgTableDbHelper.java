package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import org.sytavik.wbpalmstar.plugin.uexim.util.CloseUtils;

/**
 * The message table of one conversation in the shared database, named by a prefix and the
 * conversation's id. Ids hold "@" and ".", so the name is a quoted identifier. Columns carry no
 * declared types, like the announcement table.
 */
public class MsgTableDbHelper extends BaseMsgDbHelper {

    private static final String[] COLUMNS = {"sender", "content", "create_time", "is_send_message",
            "type", "send_state", "msgStatus", "voiceStatus", "serverUrl", "fileStatus", "chatName",
            "duration", "longitude", "latitude", "bizcard_uid", "extraInfo", "extraInfo1",
            "extraInfo2", "extraInfo3"};

    private final String tableName;

    public MsgTableDbHelper(Context context, String prefix, String id) {
        super(context);
        tableName = "\"" + (prefix + id).replace("\"", "\"\"") + "\"";
    }

    public String getTableName() {
        return tableName;
    }

    public String getCreateTableSQL() {
        return "CREATE TABLE IF NOT EXISTS " + tableName + "(_id PRIMARY KEY, "
                + TextUtils.join(", ", COLUMNS) + ")";
    }

    /**
     * Adds the columns that a table made by an older version lacks. The table must exist.
     *
     * @return whether any column was added
     */
    public boolean upgradeTableCumln() {
        SQLiteDatabase db = getWritableDatabase();
        Set<String> present = new HashSet<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        try {
            while (cursor.moveToNext()) {
                present.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        } finally {
            CloseUtils.close(cursor);
        }
        boolean added = false;
        for (String column : COLUMNS) {
            if (!present.contains(column)) {
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + column);
                added = true;
            }
        }
        return added;
    }
}
