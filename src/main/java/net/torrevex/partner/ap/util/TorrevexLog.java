package net.torrevex.partner.ap.util;

import android.util.Log;

/**
 * The app's log; silent unless enabled, because the socket readers log raw protocol lines.
 */
public class TorrevexLog {

    private static final String TAG = "Torrevex";

    public static boolean isLoggingEnabled = false;

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (isLoggingEnabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }
}
