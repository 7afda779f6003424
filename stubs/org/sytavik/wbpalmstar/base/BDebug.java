// Stand-in for the web-app engine that loads the plug-in (the host), which is not rebuilt.
package org.sytavik.wbpalmstar.base;

import android.util.Log;

/** The engine's debug log. */
public class BDebug {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
