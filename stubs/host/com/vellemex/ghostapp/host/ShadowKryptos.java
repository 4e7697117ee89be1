/*
 * Stand-in for the static part of the native libGhostmailSDK (a Robolectric shadow of
 * com.vellemex.ghostapp.sdk.Kryptos): the SDK's log file and the text of the last server error.
 */
package com.vellemex.ghostapp.host;

import com.vellemex.ghostapp.sdk.Kryptos;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Implements(Kryptos.class)
public class ShadowKryptos {
    private static final String[] LEVELS = {"NONE", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE"};
    private static PrintWriter logFile;
    private static volatile String lastError = "";

    /** What the backend answers when it refuses a call; read through getLastErrorString. */
    static void setLastError(String error) {
        lastError = error;
    }

    @Implementation
    protected static synchronized void initNativePlog(String pathToLog) {
        if (logFile != null) {
            logFile.close();
        }
        try {
            logFile = new PrintWriter(new FileWriter(pathToLog, true), true);
        } catch (IOException e) {
            logFile = null;
        }
    }

    @Implementation
    protected static synchronized void log(int level, String tag, String message) {
        if (logFile != null) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            logFile.println(time + " " + LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))] + tag + ") " + message);
        }
    }

    @Implementation
    protected static String getLastErrorString() {
        return lastError;
    }

    @Implementation
    protected static void init() {
    }

    @Implementation
    protected static void cleanup() {
    }
}
