package org.sytavik.wbpalmstar.plugin.uexim.im;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexim.IMConfig;

/**
 * Holds the connection of the logged-in account.
 */
public class IMTool {
    public static final String TAG = "IMTool";
    private static Connection connection = null;

    public static Connection getConnection() {
        return connection;
    }

    /**
     * Connects to IMConfig.SERVER_NAME and logs the account in; the new connection becomes the
     * one that getConnection returns.
     */
    public static Connection login(String account, String password) throws XMPPException {
        XMPPConnection conn = new XMPPConnection(IMConfig.SERVER_NAME);
        conn.connect();
        conn.login(account, password);
        BDebug.i(TAG, "login(): " + conn.getUser());
        connection = conn;
        return conn;
    }
}
