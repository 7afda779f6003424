package org.sytavik.wbpalmstar.plugin.uexim.worker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads of message files. The running ones are kept by message id, so that a message still marked
 * as sending with no upload behind it can be shown as failed.
 */
public class UploaderWorker {

    private static final Map<String, UploaderWorker> uploadWorkTask =
            Collections.synchronizedMap(new HashMap<String, UploaderWorker>());

    public static Map<String, UploaderWorker> getUploadWorkTask() {
        return uploadWorkTask;
    }
}
