/*
 * Checks PrivilegeManager, the shared instance that turns a server-sent JSON privilege string into
 * feature flags and keeps the raw string. Covers the flat key layout, malformed input, and a
 * nested layout read by combineMessageJson, whose login check also reads IMConfig.SERVER_IP.
 * Because the instance is shared, a test that switches flags off restores them in a finally block.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivilegeManagerTest {
    /**
     * getInstance hands out the same manager that GroupMsgDaoTest uses, which is why flag changes
     * are undone after use.
     */
    private final PrivilegeManager manager = PrivilegeManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void updatedPrivilegesSetTheFlagsAndAreSaved() {
        // disabledSendVoice turns sending off but leaves accepting voice on. fileLimitSize is in
        // megabytes: 5 gives 5*1024*1024 = 5,242,880 bytes, which is allowed, and one byte more is
        // over the limit.
        String json = "{\"enabledfileSizeLimit\":true,\"fileLimitSize\":5,\"disabledSendVoice\":true}";
        assertTrue(manager.updatePrivilegeMessage(json));
        assertTrue(manager.isEnableFileSizeLimit());
        assertFalse(manager.isEnableSendVoice());
        assertTrue(manager.isEnableAcceptVoice());
        assertFalse(manager.isLimitFileSize(5 * 1024 * 1024));
        assertTrue(manager.isLimitFileSize(5 * 1024 * 1024 + 1));
        assertEquals(json, manager.getPrivilegeMessage());
    }

    @Test
    public void malformedPrivilegesAreSavedButLeaveTheFlags() {
        // Disables sending files first, so the check after the malformed update shows that this
        // flag survived.
        manager.updatePrivilegeMessage("{\"disabledSendFile\":true}");
        // Text that is not JSON is still stored and reported as a success, while the flags keep
        // their previous values.
        assertTrue(manager.updatePrivilegeMessage("{not json"));
        assertEquals("{not json", manager.getPrivilegeMessage());
        assertFalse(manager.isEnableSendFile());
    }

    @Test
    public void nestedLayoutIsReadAndLoginNeedsTheServerInTheIpRange() {
        // Nested layout: limitSize 10 becomes 10*1024*1024 bytes. enableLogin false with an
        // ipRange allows login only when the server address is in that range.
        manager.combineMessageJson("{\"baseSetting\":{\"server\":{},\"client\":{\"enableSaveMessage\":false},"
                + "\"thirdPart\":{}},\"priviSetting\":{\"basePrivilege\":{\"fileSizeLimit\":"
                + "{\"enableLimit\":true,\"limitSize\":10}},\"loginPrivilege\":{\"enableLogin\":false,"
                + "\"ipRange\":[\"127.0.0.1\"]}}}");
        try {
            assertFalse(manager.isEnableSaveMessage());
            assertEquals(10L * 1024 * 1024, manager.getLimitSize());
            // SERVER_IP is a static field, and isEnableLogin reads it on each call, so changing it
            // between calls flips the result.
            IMConfig.SERVER_IP = "127.0.0.2";
            assertFalse(manager.isEnableLogin());
            IMConfig.SERVER_IP = "127.0.0.1";
            assertTrue(manager.isEnableLogin());
        } finally {
            // Turns saving and login back on for the tests that run later against the shared
            // manager.
            manager.setEnableSaveMessage(true);
            manager.setEnableLogin(true);
        }
    }
}
