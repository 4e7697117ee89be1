/*
 * Bridges Java to a native library: the static block loads it, and native methods expose setup,
 * teardown, the last error text and a logger. initSDKLogger picks a writable folder and passes a
 * log file path to the native logger. The logd, logw and loge overloads build a tag and a message
 * that starts with the outside caller's class, method and line, append any stack trace, and send
 * both to the native log with a numeric severity.
 */
package com.vellemex.ghostapp.sdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Kryptos {

    private static final String LOG_TAG = "Ghostmail-SDK";

    /**
     * The numeric value passed to the native log rises from none (0) to verbose (6), so logw sends
     * 3 and loge sends 2.
     */
    public enum Severity {
        none(0),
        fatal(1),
        error(2),
        warning(3),
        info(4),
        debug(5),
        verbose(6);

        private int value = 0;

        private Severity(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    static {
        // Loading the library when the class is first initialized means it is present before any
        // native method here runs; without it, calls to those methods throw UnsatisfiedLinkError.
        System.loadLibrary("GhostmailSDK");
    }

    //get c string from last error
    public static native String getLastErrorString();

    /**
     * Takes the first non-null folder from the app's external files directory, the app cache
     * directory, the download cache and the external storage root, in that order.
     */
    public static void initSDKLogger(Context context) {
        File pathToLogs = context.getExternalFilesDir(null);
        if (pathToLogs == null) {
            pathToLogs = context.getCacheDir();
        }
        if (pathToLogs == null) {
            pathToLogs = Environment.getDownloadCacheDirectory();
        }
        if (pathToLogs == null) {
            pathToLogs = Environment.getExternalStorageDirectory();
        }

        // Joins the folder and the fixed file name with '/', so a folder of /data/x gives /data/x/
        // followed by the file name.
        String logFilePath = pathToLogs.getAbsolutePath() + "/ghostmail.log";
        initNativePlog(logFilePath);
    }

    public static native void init();
    public static native void cleanup();

    private static native void initNativePlog(String pathToLog);
    private static native void log(int level, String tag, String message);

    private static String prepareLogMessage(String message, Throwable throwable) {
        if (message == null) {
            message = "";
        }

        // get the callers trace for printing file name and line number
        StackTraceElement [] trace = Thread.currentThread().getStackTrace();
        StackTraceElement caller = null;

        // find outside caller
        for (int i = 2; i < trace.length; ++i) {
            caller = trace[i];
            if (!caller.getClassName().startsWith(Kryptos.class.getName())) {
                break;
            }
        }

        return caller.getClassName() + "." + caller.getMethodName() + "@" + caller.getLineNumber() + ": " + message + throwableToString(throwable);
    }

    /**
     * Wraps the tag as a space, the tag and "(", so "Net" becomes " Net(". A null tag gets a fixed
     * default name, while an empty tag gives " (".
     */
    private static String prepareTag(String tag) {
        if (tag == null) {
            return " GhostApp" + "(";
        }
        else {
            return " " + tag + "(";
        }
    }

    /**
     * The overloads without a tag pass an empty string, not null, so they get " (" rather than the
     * default name.
     */
    public static void logd(String message) {
        logd("", message, null);
    }

    public static void logd(String tag, String message) {
        logd(tag, message, null);
    }

    public static void logd(String message, Throwable throwable) {
        logd("", message, throwable);
    }

    public static void logd(String tag, String message, Throwable throwable) {
        tag = prepareTag(tag);
        message = prepareLogMessage(message, throwable);
        log(Severity.debug.getValue(), tag, message);
    }

    public static void logw(String tag, String message) {
        logw (tag, message, null);
    }

    public static void logw(String tag, String message, Throwable throwable) {
        tag = prepareTag(tag);
        message = prepareLogMessage(message, throwable);
        log(Severity.warning.getValue(), tag, message);
    }

    public static void loge(String tag, String message) {
        tag = prepareTag(tag);
        message = prepareLogMessage(message, null);
        log(Severity.error.getValue(), tag, message);
    }

    public static void loge(String tag, String message, Throwable throwable) {
        tag = prepareTag(tag);
        message = prepareLogMessage(message, throwable);
        log(Severity.error.getValue(), tag, message);
    }

    /**
     * Starts the trace with a newline so it begins on its own line after the message, and returns
     * an empty string for a null throwable.
     */
    private static String throwableToString(Throwable throwable) {
        if (throwable == null) {
            return "";
        } else {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.write('\n');
            throwable.printStackTrace(pw);
            return sw.toString();
        }
    }
}
