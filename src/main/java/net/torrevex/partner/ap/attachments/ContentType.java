/*
 * Maps a file path to a MIME type by its last extension, case-insensitively, using a fixed table
 * of image and video types, and tells image types from video types by their prefix. An extension
 * that is not in the table gives null.
 */
package net.torrevex.partner.ap.attachments;

import java.util.HashMap;
import java.util.Locale;

/**
 * MIME types of attachment files, from their extension.
 */
public class ContentType {

    /**
     * Keys are lower-case extensions without the dot, and values are full MIME types; the static
     * block fills the table once.
     */
    private static final HashMap<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
        TYPES.put("png", "image/png");
        TYPES.put("gif", "image/gif");
        TYPES.put("bmp", "image/bmp");
        TYPES.put("webp", "image/webp");
        TYPES.put("mp4", "video/mp4");
        TYPES.put("3gp", "video/3gpp");
        TYPES.put("mkv", "video/x-matroska");
        TYPES.put("webm", "video/webm");
        TYPES.put("avi", "video/x-msvideo");
        TYPES.put("mov", "video/quicktime");
    }

    public static boolean isImageType(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    public static boolean isVideoType(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    /**
     * @return the MIME type for the file's extension, or null when unknown
     */
    public static String getContentType(String path) {
        if (path == null || path.lastIndexOf('.') < 0) {
            return null;
        }
        // Takes the text after the last dot and lowercases it, so "a.b.JPG" gives "jpg" and then
        // image/jpeg, while "name." gives an empty key and null.
        return TYPES.get(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
    }
}
