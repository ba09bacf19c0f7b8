/*
 * Stand-in for SafeDK's Logger (com.safedk.android.utils), which its build tool adds to an app:
 * only the members that the app calls. It writes to the log.
 */
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private static final String TAG = "SafeDK";

    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
