/*
 * Static wrappers that pass a tag, a message and, for one error overload, a throwable straight to
 * android.util.Log at debug, info or error level; the class has no instances.
 */
package com.lenovo.connect2.util;

import android.util.Log;

/**
 * The application's log, written through android.util.Log.
 */
public final class LocalLog {
    private LocalLog() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
