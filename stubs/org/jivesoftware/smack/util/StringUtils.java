// Stand-in for the customised Smack 3.x XMPP library, which cannot be had: just what the plug-in calls.
package org.jivesoftware.smack.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Parts of an XMPP address (node@domain/resource), XML escaping and the XEP-0082 time format.
 */
public class StringUtils {

    public static final DateFormat XEP_0082_UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static {
        XEP_0082_UTC_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** The node, or "" when the address has none. */
    public static String parseName(String address) {
        int at = address.indexOf('@');
        return at <= 0 ? "" : address.substring(0, at);
    }

    /** The resource, or "" when the address has none. */
    public static String parseResource(String address) {
        int slash = address.indexOf('/');
        return slash < 0 ? "" : address.substring(slash + 1);
    }

    /** The domain. */
    public static String parseServer(String address) {
        String bare = parseBareAddress(address);
        return bare.substring(bare.indexOf('@') + 1);
    }

    /** The address without its resource. */
    public static String parseBareAddress(String address) {
        int slash = address.indexOf('/');
        return slash < 0 ? address : address.substring(0, slash);
    }

    public static String formatXEP0082Date(java.util.Date date) {
        synchronized (XEP_0082_UTC_FORMAT) {
            return XEP_0082_UTC_FORMAT.format(date);
        }
    }

    public static String escapeForXML(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
