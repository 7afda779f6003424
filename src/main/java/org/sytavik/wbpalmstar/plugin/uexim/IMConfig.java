package org.sytavik.wbpalmstar.plugin.uexim;

/**
 * Settings of the IM server, set by whoever configures the login.
 */
public class IMConfig {

    /** Address of the IM server, matched against the privileges' ipRange. */
    public static String SERVER_IP;

    /** XMPP service name of the IM server; its group chat rooms live on "muc." + SERVER_NAME. */
    public static String SERVER_NAME;
}
