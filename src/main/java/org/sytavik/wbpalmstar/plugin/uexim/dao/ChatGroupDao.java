package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;

/**
 * The group conversations, read from each group's message table.
 */
public class ChatGroupDao {
    private final Context ctx;

    public ChatGroupDao(Context context) {
        ctx = context;
    }

    /**
     * A group with no stored message yet has no table, which GroupMsgDao reports as -1: that
     * counts as no unread message.
     */
    public int getGroupUnreadCount(String imId) {
        return Math.max(0, new GroupMsgDao(ctx, imId).getUnreadMsgCount());
    }
}
