// Stand-in for Crashlytics (no crash-reporting service here): keeps the user and keys in memory and writes logged lines and exceptions to logcat; uploads nothing.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final Map<String, Object> keys = new HashMap<>();
    private static String userIdentifier;
    private static String userName;
    private static String userEmail;

    public static void log(int priority, String tag, String msg) {
        // Logcat only, while Crashlytics also keeps the line to send with the next crash report.
        Log.println(Math.max(priority, Log.VERBOSE), tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }

    public static synchronized void setLong(String key, long value) {
        keys.put(key, value);
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void setUserName(String name) {
        userName = name;
    }

    public static synchronized void setUserEmail(String email) {
        userEmail = email;
    }
}
