package com.zenvevel;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, run with `mvn test -Dtest=AppStart`: Android's part played by Robolectric and
 * AndroidHost (GlobalApplication, the manifest's providers, MainActive from the launcher to resumed),
 * the notification permission allowed in the system's dialog, then ten seconds for the SDKs to
 * answer. The log goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<MainActive> game = AndroidHost.start();
        AndroidHost.answerPermissionRequest(game.get(), true);
        AndroidHost.runUntil(() -> false, 10_000);
        assertEquals(Lifecycle.State.RESUMED, game.get().getLifecycle().getCurrentState());
    }
}
