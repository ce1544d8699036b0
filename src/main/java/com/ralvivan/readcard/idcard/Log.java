/*
 * Holds process-wide logging settings in static fields and formats tags in brackets. setLogPath
 * stores the directory that CardSDK supplies.
 */
package com.ralvivan.readcard.idcard;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Log {

    public static int logLevel = Integer.MIN_VALUE;
    private static boolean writeToFile = false;
    private static String logPath = "";
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    private static boolean enabled = true;
    private static String tag = "";
    private static int count = 0;
    private static int maxFileSize = 6291456;

    /**
     * A non-empty tag such as "Reader" becomes "[Reader]". An empty or null tag is replaced by the
     * class name of the first stack-trace element, without its package.
     */
    private static String formatTag(String t) {
        if (TextUtils.isEmpty(t)) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            if (stackTrace.length > 0) {
                t = stackTrace[0].getClassName();
                return "[" + t.substring(t.lastIndexOf(".") + 1) + "]";
            }
        }

        return "[" + t + "]";
    }


    /**
     * Stores the path exactly as given, with no check that it exists.
     */
    public static final void setLogPath(String logPath) {
        Log.logPath = logPath;
    }

    public static final void log(String tag, String msg) {
        formatTag(tag);
    }
}
