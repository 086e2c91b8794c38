/*
 * Sends each message to android.util.Log at the matching level under the tag "TMS"; String.valueOf
 * turns a null message into the text "null" rather than passing null to Log.
 */
package common;

import android.util.Log;

/**
 * The push SDK's log, written to android.util.Log under one tag.
 */
public class Logger {
    private static final String TAG = "TMS";

    public static void trace(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
