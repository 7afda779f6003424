// Stand-in for the web-app engine that loads the plug-in (the host), which is not rebuilt.
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

/**
 * Looks up the plug-in's resources by name in the package of the context that the host hands in.
 */
public class EUExUtil {
    private static Context context;

    /** Called by the host before the plug-in runs. */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** The string resource of that name, or "" when there is none. */
    public static String getString(String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
