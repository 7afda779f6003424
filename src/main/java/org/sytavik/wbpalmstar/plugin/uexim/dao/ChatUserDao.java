package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;

/**
 * The one-to-one conversations, read from each peer's message table.
 */
public class ChatUserDao {
    private final Context ctx;

    public ChatUserDao(Context context) {
        ctx = context;
    }

    public int getUserUnreadCount(String imId) {
        return new ChatMsgDao(ctx, imId).getUnreadMsgCount();
    }
}
