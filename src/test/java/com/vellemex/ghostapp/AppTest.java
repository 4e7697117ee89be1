package com.vellemex.ghostapp;

import com.vellemex.ghostapp.chat.AttachmentManager;
import com.vellemex.ghostapp.common.ApplicationLifecycleHandler;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.notifications.NotificationIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;

import com.vellemex.ghostapp.host.Launcher;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each test is a new start of the app: Robolectric makes a new Application for it, and this
 * drops the singletons that the app keeps for its process, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static volatile File log;

    static {
        // An uncaught exception ends the process through the app's crash reporter: its log says why.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                List<String> lines = Files.readAllLines(log.toPath());
                lines.subList(Math.max(0, lines.size() - 40), lines.size()).forEach(System.out::println);
            } catch (Exception ignored) {
                // no log
            }
        }));
    }

    private static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    /**
     * A crash of one of the app's threads fails the test that is running, with its trace, instead
     * of ending the whole test process through the app's crash reporter.
     */
    @Before
    public void findLogAndCatchCrashes() {
        log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ghostmail.log");
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> {
            System.out.println("Crash in thread " + thread.getName());
            crash.printStackTrace(System.out);
            crashes.add(crash);
        });
    }

    /** On a failure, the app's log (the SDK's log file) is printed. */
    @Rule
    public final TestWatcher printLog = new TestWatcher() {
        @Override
        protected void failed(Throwable e, Description description) {
            try {
                File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ghostmail.log");
                System.out.println(new String(Files.readAllBytes(log.toPath())));
            } catch (Exception ignored) {
                // no log
            }
        }
    };

    /** Runs the main looper, as the device would, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Launcher.settle(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** A username that no earlier test or run has taken. */
    protected static String newUsername(String prefix) {
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    /** Runs the call off the main thread, as the app runs its SDK calls, and waits for it. */
    protected static <T> T inBackground(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get(30, TimeUnit.SECONDS);
    }

    /** Ends this process of the app and starts a new one, keeping what the app stored. */
    protected static Activity restart() throws Exception {
        newProcess();
        return Launcher.start();
    }

    /** Ends this process of the app and creates a new one, with no activity yet. */
    protected static void newProcess() throws Exception {
        GhostMailApplication app = (GhostMailApplication) RuntimeEnvironment.getApplication();
        Field handler = GhostMailApplication.class.getDeclaredField("appLifecycleHandler");
        handler.setAccessible(true);
        app.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) handler.get(app));
        app.unregisterActivityLifecycleCallbacks(ApplicationController.getInstance());
        endProcess();
        app.onCreate();
    }

    @After
    public void end() throws Exception {
        endProcess();
        if (!crashes.isEmpty()) {
            Throwable crash = crashes.get(0);
            crashes.clear();
            throw new AssertionError("a thread of the app crashed", crash);
        }
    }

    private static void endProcess() throws Exception {
        // Work the app has under way finishes first, as it would before the system ends a process.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 15_000; tasks.getActiveCount() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        Field controller = ApplicationController.class.getDeclaredField("applicationController");
        controller.setAccessible(true);
        ApplicationController appController = (ApplicationController) controller.get(null);
        if (appController != null) {
            appController.disconnectServices();
        }
        controller.set(null, null);
        setStatic(ApplicationController.class, "loginIsStarted", new AtomicBoolean(false));
        setStatic(ApplicationPreferences.class, "instance", null);
        setStatic(AttachmentManager.class, "instance", null);
        setStatic(NotificationIntentService.class, "lastChatNotificationTime", 0L);
        for (String counter : new String[]{"resumed", "paused", "started", "stopped"}) {
            setStatic(ApplicationLifecycleHandler.class, counter, 0);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
