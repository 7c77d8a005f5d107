package com.dalriza.zevo.logger;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Appends timestamped lines to one text file per day under root.
 */
public class LogCreator {

    private static Thread mLoggerThread;
    public static final String TAG = "ZEVO";
    public static final String EMPTY = " ";
    public static File root = null;
    /**
     * Built on each call from root and date, so it follows root once it is set, and the day.
     */
    private static File logFile = null;
    /**
     * Today's date, read again on each call.
     */
    private static String date = null;

    @SuppressLint("SimpleDateFormat")
    public synchronized static void createZevoLogs(final String content) {
        // The file is rebuilt under the current root with today's date, so it rolls to the next
        // day's file.
        date = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime());
        logFile = new File(root,
                "Zevo_Logs".concat("_").concat(date.concat(".txt")));
        // Each call starts its own thread, so lines from quick successive calls may land in any
        // order.
        mLoggerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (root.canWrite()) {
                    // The true flag appends, keeping earlier lines of the day; the writer is
                    // closed even when the write fails.
                    try (BufferedWriter bufferWriterOut = new BufferedWriter(new FileWriter(logFile, true))) {
                        bufferWriterOut.write("\n "+"Logged at: " + new SimpleDateFormat("HH:mm:ss")
                                .format(Calendar.getInstance().getTime())+": "+ content);
                    } catch (IOException e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                }
            }
        });
        if (!mLoggerThread.isAlive()) {
            mLoggerThread.start();
        }
    }
}
