package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Fabric's Crashlytics crash reporter, which no registry serves: it hands each report
 * on to android.util.Log instead of a crash service.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
