/*
 * Sends the app's messages to android.util.Log under one tag, at debug, info, warning or error
 * level; every error variant, with or without a Throwable, ends in one of the two error methods.
 */
package app.storage;

import android.util.Log;

/**
 * The app's log, written to android.util.Log under one tag.
 */
public class Logger {
    private static final String TAG = "galaxyCamera";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        error(message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void logError(String message, Throwable throwable) {
        error(message, throwable);
    }

    public static void logException(String message, Throwable throwable) {
        error(String.valueOf(message), throwable);
    }

    /**
     * The throwable must not be null; a null message from getMessage is written as "null" by the
     * overload above.
     */
    public static void logException(Throwable throwable) {
        logException(throwable.getMessage(), throwable);
    }
}
