/*
 * Robolectric tests of what the app shows when started through Launcher. The tests expect the
 * first-launch flag in ApplicationPreferences to decide which page of the view switcher appears,
 * so a test for a later start clears the flag before calling Launcher.start().
 */
package com.vellemex.ghostapp;

import android.app.Activity;
import android.content.Intent;
import android.widget.ViewAnimator;

import com.vellemex.ghostapp.activities.LoginActivity;
import com.vellemex.ghostapp.activities.TermsAndConditionsActivity;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.host.Launcher;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void firstStartShowsTheIntroPageAndTheTermsOpen() throws Exception {
        Activity activity = Launcher.start();

        assertTrue(activity instanceof LoginActivity);
        ViewAnimator pages = activity.findViewById(R.id.view_switcher);
        // On a first start, child 0 of the switcher is expected to be the intro page, and its
        // intro text must be visible.
        assertEquals(0, pages.getDisplayedChild());
        assertTrue(Launcher.visibleTexts(activity).contains(activity.getString(R.string.intro_text)));
        // The log is looked for at the top of the app-specific external files directory.
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ghostmail.log");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Application is started"));

        activity.findViewById(R.id.terms_and_conditions_link).performClick();
        // Robolectric records the Intent instead of starting the activity, so only its target
        // class is checked.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterStartsShowTheLoginPage() throws Exception {
        // The flag is cleared before the start, because the page is checked straight after launch;
        // child 1, with the login button, is then expected.
        ApplicationPreferences.getInstance(RuntimeEnvironment.getApplication()).setFirstLaunchFlag(false);

        Activity activity = Launcher.start();

        ViewAnimator pages = activity.findViewById(R.id.view_switcher);
        assertEquals(1, pages.getDisplayedChild());
        assertTrue(activity.findViewById(R.id.btn_log_in).isShown());
    }
}
