/*
 * Wrappers over android.util.Log: each method sends the message to Logcat at its level and also
 * passes tag, a space and the message to LogCreator.createZevoLogs, which appends it to the day's
 * log file on a new thread.
 */
package com.dalriza.zevo.logger;

import android.util.Log;

public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        LogCreator.createZevoLogs(tag+" "+msg);
    }
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        LogCreator.createZevoLogs( tag+" "+msg);
    }
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        LogCreator.createZevoLogs(tag+" "+msg);
    }
    /**
     * The throwable reaches only Logcat; the file line holds just the tag and message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        LogCreator.createZevoLogs(tag+" "+msg);
    }
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
        LogCreator.createZevoLogs( tag+" "+msg);
    }
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        LogCreator.createZevoLogs( tag+" "+msg);
    }
}
