/*
 * Counts activity lifecycle transitions in static counters, so any code can ask whether some
 * activity is visible (more starts than stops) or in the foreground (more resumes than pauses).
 * Creation, destruction and state saving are only logged. When an activity starts while no other
 * activity is visible, all status bar notifications are cleared through the application controller
 * before that start is counted.
 */
package com.vellemex.ghostapp.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.sdk.Kryptos;

public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private final static String LOG_TAG = ApplicationLifecycleHandler.class.getSimpleName();

    /**
     * The counters only grow, and the answers come from comparing paired counts: for example, 3
     * resumes and 2 pauses means one activity is currently resumed.
     */
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Kryptos.logd(LOG_TAG, "application created.");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Kryptos.logd(LOG_TAG, "application destroyed.");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
        Kryptos.logd(LOG_TAG, "application resumed: resumed= " + resumed);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
        Kryptos.logd(LOG_TAG, "application is in foreground: " + (resumed > paused));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Kryptos.logd(LOG_TAG, "application save instance state");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // This is checked before started is incremented, so it is true only when the app comes
        // from fully hidden, for example started=2 and stopped=2.
        if (!isApplicationVisible()) {
            ApplicationController.getInstance().getNotificationManager().removeAllStatusBarNotifications();
        }
        ++started;
        Kryptos.logd(LOG_TAG, "application started: started = " + started);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
        Kryptos.logd(LOG_TAG, "application stopped, is visible: " + (started > stopped));
    }

    public static boolean isApplicationVisible() {
        return started > stopped;
    }

    /**
     * Unlike isApplicationVisible, this logs on every call.
     */
    public static boolean isApplicationInForeground() {
        Kryptos.logd(LOG_TAG, "application in foreground, is visible: " + (resumed > paused));
        return resumed > paused;
    }
}
