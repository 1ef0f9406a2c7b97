/*
 * A thin layer over android.util.Log; printException logs the throwable with its stack trace at
 * warn level under the fixed tag "Exception".
 */
package com.veltazo.lib.utils;

/**
 * The library's logging, over android.util.Log.
 */
public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void printException(Throwable e) {
        android.util.Log.w("Exception", e);
    }
}
