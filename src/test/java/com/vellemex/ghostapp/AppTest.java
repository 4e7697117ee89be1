package com.vellemex.ghostapp;

import com.vellemex.ghostapp.chat.AttachmentManager;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.controllers.ApplicationController;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each test is a new start of the app: Robolectric makes a new Application for it, and this
 * drops the singletons that the app keeps for its process, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void endProcess() throws Exception {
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
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
