/*
 * Classifies a file name by its extension, lowercased with Locale.ROOT so the result does not
 * depend on the device language, and strips the extension to give a key that a video and its
 * thumbnail share.
 */
package app.download.util;

import java.util.Locale;

/**
 * Sorts download file names: thumbnails, large (video) files, and the speed key they share.
 */
public class UrlUtils {

    public static boolean isThumb(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                || lower.endsWith(".png") || lower.endsWith(".webp");
    }

    public static boolean isLargeFile(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".mp4");
    }

    /**
     * "clip.mp4" and "clip.jpg" both give "clip".
     */
    public static String toSpeedKey(String name) {
        // lastIndexOf keeps earlier dots, so "a.b.mp4" gives "a.b"; a name without a dot is
        // returned whole.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
