/*
 * Writes to the platform log under one tag; valueOf prints a null message as "null".
 */
package app.core.util;

import android.util.Log;

public class ErrorLogger {
    public static final String TAG = "App";

    public static void log(Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
