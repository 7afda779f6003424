package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one message database that every helper shares. Each helper creates its own tables when it
 * first needs them, so a table added later also reaches a database made before it.
 */
public class BaseMsgDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "uexIM_msg.db";

    private static final int DB_VERSION = 1;

    public BaseMsgDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Message tables gain their new columns through MsgTableDbHelper.upgradeTableCumln.
    }
}
