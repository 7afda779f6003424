/*
 * Names a group's table group_ plus the group name, so group team gets "group_team", and keeps the
 * bare name.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;

/**
 * The message table of one group.
 */
public class GroupMsgDbHelper extends MsgTableDbHelper {

    private final String groupName;

    public GroupMsgDbHelper(Context context, String groupName) {
        super(context, "group_", groupName);
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
