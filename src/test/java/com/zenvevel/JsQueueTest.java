/*
 * Checks that calls meant for JS make no script at the bridge until setJsReady runs, and then
 * reach it in call order. String arguments are escaped into single-quoted JS literals, and numbers
 * and booleans are written bare.
 */
package com.zenvevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsQueueTest {

    @Test
    public void callsBeforeJsIsReadyAreQueuedThenReplayedInOrderAndEscaped() throws Exception {
        // Sent before the game starts: the expected list has no beforeInit script, so this call
        // never reaches the bridge.
        BlossomUtil.sendToTs("beforeInit");
        ActivityController<MainActive> game = AndroidHost.start();
        AndroidHost.answerPermissionRequest(game.get(), true);
        // Worked escape: the quote becomes \', the double quotes stay, newline becomes \n, the
        // backslash doubles to \\ and CR becomes \r.
        BlossomUtil.sendToTs("onText", "it's \"a\"\n\\b\r");
        BlossomUtil.sendToTs("onValues", 3, 1.5, true);
        String[] fns = {"beforeInit", "notificationCallback", "onText", "onValues", "afterReady"};
        assertTrue(TestApp.js(fns).isEmpty());

        BlossomUtil.setJsReady();
        BlossomUtil.sendToTs("afterReady");

        assertEquals(List.of("window.jsb_callbacks.notificationCallback(1);",
                "window.jsb_callbacks.onText('it\\'s \"a\"\\n\\\\b\\r');",
                "window.jsb_callbacks.onValues(3, 1.5, true);",
                "window.jsb_callbacks.afterReady();"), TestApp.js(fns));
    }
}
