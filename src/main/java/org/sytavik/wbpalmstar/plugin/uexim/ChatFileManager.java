package org.sytavik.wbpalmstar.plugin.uexim;

import java.io.File;

/**
 * Where the files of the chat messages are kept: each under the chat path, and the thumbnails of
 * the images under its ThumbnailPic folder.
 */
public class ChatFileManager {

    private final String chatPath;

    public ChatFileManager(String chatPath) {
        this.chatPath = chatPath;
    }

    public String getChatPath() {
        return chatPath;
    }

    public String getChatThumbnailPicPath() {
        return chatPath + File.separator + "ThumbnailPic";
    }
}
