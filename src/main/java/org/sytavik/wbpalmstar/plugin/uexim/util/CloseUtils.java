package org.sytavik.wbpalmstar.plugin.uexim.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes a cursor, a database or any other Closeable; null is ignored.
 */
public class CloseUtils {

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
