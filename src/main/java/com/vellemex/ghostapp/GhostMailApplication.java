/*
 * Sets up process-wide services when the app starts, in a fixed order. It first prepares app
 * directories, then reads an optional staging flag from a properties file. Next it starts crash
 * reporting and wraps the uncaught-exception handler with logging. Last it starts the Kryptos SDK
 * and registers the lifecycle handler and ApplicationController for activity lifecycle callbacks.
 * The static IS_RELEASE flag set here is shared state that other code can read.
 */
package com.vellemex.ghostapp;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.vellemex.ghostapp.common.ApplicationLifecycleHandler;
import com.vellemex.ghostapp.common.FileUtils;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports carry the listed fields and are sent by mail; the user sees the error_crash toast
 * before the app closes.
 */
@ReportsCrashes(
        customReportContent = {
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.CUSTOM_DATA,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT },
        mode = ReportingInteractionMode.TOAST,
        forceCloseDialogAfterToast = true,
        resToastText = R.string.error_crash,
        mailTo = "support@mail.example"
)

public class GhostMailApplication extends Application {
    private static final String LOG_TAG = GhostMailApplication.class.getSimpleName();
    // Created in the constructor but only registered in onCreate, so it sees no activity events
    // before then.
    private ApplicationLifecycleHandler appLifecycleHandler;

    // Defaults to true and only tryLoadDebugProperties changes it; it is static, so it holds one
    // value for the whole process.
    public static boolean IS_RELEASE = true;

    public GhostMailApplication() {
        super();
        appLifecycleHandler = new ApplicationLifecycleHandler();
    }

    // The device description is written once to the debug log at startup.
    private String getDeviceInfo() {
        StringBuilder s = new StringBuilder();
        s.append("Debug-infos:");
        s.append("\n Application Version: ").append(getString(R.string.app_version));
        s.append("\n OS Version: ").append(System.getProperty("os.version")).append("(").append(Build.VERSION.INCREMENTAL).append(")");
        s.append("\n OS API Level: ").append(Build.VERSION.SDK_INT);
        s.append("\n Device: ").append(Build.DEVICE);
        s.append("\n Model (and Product): ").append(Build.MODEL).append(" (").append(Build.PRODUCT).append(")");
        s.append("\n Manufacturer: ").append(Build.MANUFACTURER);
        s.append("\n Brand: ").append(Build.BRAND);
        s.append("\n Board: ").append(Build.BOARD);
        return s.toString();
    }

    // If the file is missing, unreadable or the external directory is null, the exception is
    // caught and IS_RELEASE stays true.
    private void tryLoadDebugProperties(Application context) {
        try {
            File pathToDebugPropsFile = context.getExternalFilesDir(null);
            String propsPath = pathToDebugPropsFile.getAbsolutePath() + "/debug.props";
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(propsPath)) {
                props.load(in);
            }
            // For example, staging=1 gives false, while staging=0 or no staging key gives true.
            IS_RELEASE = (props.getProperty("staging") == null || props.getProperty("staging").equals("0"));
        } catch (Throwable t) {
            //nothing to do
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FileUtils.prepareSystemDirectories(this);
        // Runs before ACRA.init and the SDK start, so IS_RELEASE is already set when they run.
        tryLoadDebugProperties(this);

        // Initialise Crash Reporting!
        ACRA.init(this);
        // Captured after ACRA.init, so the wrapper hands crashes to whatever handler was installed
        // up to that point.
        final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        final Thread.UncaughtExceptionHandler customExceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    // The crash is logged through the SDK first, then passed on so normal crash
                    // handling still runs.
                    Kryptos.loge(LOG_TAG, "Application is crashed. Thread: [" + thread.getName() + "@" + thread.getId() + "]. Exception: " + ex.getMessage(), ex);
                    defaultExceptionHandler.uncaughtException(thread, ex);
                } catch (Throwable t) {
                    Kryptos.loge(LOG_TAG, t.getMessage(), t);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(customExceptionHandler);

        try {
            // The SDK logger is set up before init so that init and the logd calls below have a
            // logger.
            Kryptos.initSDKLogger(this);
            Kryptos.init();
            Kryptos.logd(LOG_TAG, "Application is started");
            Kryptos.logd(LOG_TAG, getDeviceInfo());

            ApplicationController appController = ApplicationController.getInstance(this);
            registerActivityLifecycleCallbacks(appLifecycleHandler);
            // The controller is created with the application context and then receives activity
            // lifecycle events alongside appLifecycleHandler.
            registerActivityLifecycleCallbacks(appController);

        } catch (GhostmailException e) {
            // Android Log is used here rather than the Kryptos logger, because the failure may
            // have come from the SDK start itself.
            Log.e(LOG_TAG, e.getMessage());
        }
    }
}
