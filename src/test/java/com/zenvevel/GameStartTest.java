/*
 * Checks the game's start: the Adjust config and listeners that MainActive installs, the
 * notification permission request, and the billing, ads and reminders that follow the answer. The
 * Adjust listeners are called directly with built session and attribution objects, so no network
 * is needed. The SDK's private state is reached through the reflective field helper at the end.
 */
package com.zenvevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.view.WindowManager;

import com.adjust.sdk.ActivityHandler;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.OnAdidReadListener;
import com.applovin.sdk.AppLovinSdk;
import com.zenvevel.match.flower.sort.game.R;
import com.zenvevel.pay.GooglePay;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void theAppStartsAdjustAndItsCallbacksReachJs() throws Exception {
        TestApp.launch(true);
        // The default Adjust instance keeps its handler privately; through that handler the test
        // reaches the config MainActive built, with its listeners.
        ActivityHandler adjust = (ActivityHandler) field(Adjust.getDefaultInstance(), "activityHandler");
        AdjustConfig config = adjust.getAdjustConfig();
        assertTrue(config.isValid());

        AdjustSessionSuccess success = new AdjustSessionSuccess();
        success.adid = "adid-1";
        config.getOnSessionTrackingSucceededListener().onSessionTrackingSucceeded(success);
        // A successful session sends JS the app token and the session's adid.
        assertEquals(List.of("window.jsb_callbacks.adjustInitCallback('YOURAPPTOKEN', 'adid-1');"),
                TestApp.js("adjustInitCallback"));

        // Adjust holds adid read callbacks until an adid is known. The wait lasts until the app
        // has asked, and answering the first one with adid-2 sets the adid that the attribution is
        // sent with.
        List<OnAdidReadListener> adidListeners = (List<OnAdidReadListener>) field(adjust, "cachedAdidReadCallbacks");
        TestApp.await(() -> !adidListeners.isEmpty());
        adidListeners.get(0).onAdidRead("adid-2");
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Organic";
        config.getOnAttributionChangedListener().onAttributionChanged(attribution);
        JSONObject sent = new JSONObject(BlossomUtil.getAdjustAttr());
        assertEquals("Organic", sent.getString("network"));
        assertEquals("adid-2", sent.getString("adid"));
        // costAmount is never set on this attribution, yet it is sent as 0.
        assertEquals(0, sent.getDouble("costAmount"), 0);
        assertEquals(1, TestApp.js("adjustAttr").size());
    }

    @Test
    public void aSessionFailureReachesJsOnlyWithAResponse() throws Exception {
        TestApp.launch(true);
        AdjustConfig config = ((ActivityHandler) field(Adjust.getDefaultInstance(), "activityHandler")).getAdjustConfig();
        AdjustSessionFailure failure = new AdjustSessionFailure();
        failure.adid = "adid-3";
        config.getOnSessionTrackingFailedListener().onSessionTrackingFailed(failure);
        // A failure without a JSON response reaches JS as nothing at all.
        assertTrue(TestApp.js("adjustInitCallback").isEmpty());

        // Even an empty response is enough, and the callback then carries the failure's adid.
        failure.jsonResponse = new JSONObject();
        config.getOnSessionTrackingFailedListener().onSessionTrackingFailed(failure);
        assertEquals(List.of("window.jsb_callbacks.adjustInitCallback('YOURAPPTOKEN', 'adid-3');"),
                TestApp.js("adjustInitCallback"));
    }

    @Test
    public void theGameAsksForNotificationsThenStartsBillingAdsAndReminders() throws Exception {
        // AndroidHost.start leaves the permission dialog unanswered, so the state before the
        // answer can be checked.
        ActivityController<MainActive> controller = AndroidHost.start();
        MainActive game = controller.get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Nothing is queued before the answer; the assertion below needs the queue to be non-empty
        // after it.
        assertTrue(TestApp.queued(game).isEmpty());

        AndroidHost.answerPermissionRequest(game, true);
        BlossomUtil.setJsReady();

        assertEquals(List.of("window.jsb_callbacks.notificationCallback(1);"), TestApp.js("notificationCallback"));
        assertTrue(game.isGrantedNotify);
        assertSame(game, GooglePay.getInstance().getContext());
        assertNotNull(game.getSystemService(NotificationManager.class).getNotificationChannel(MainActive.CHANNEL_ID));
        assertFalse(TestApp.queued(game).isEmpty());
        // AppLovin is initialized with the same key that the app's resources hold.
        assertEquals(game.getString(R.string.applovin_key), AppLovinSdk.getInstance(game).getSdkKey());
    }

    @Test
    public void aDeniedPermissionIsReportedAndTheGameStartsAnyway() throws Exception {
        // launch(false) denies the permission in the dialog.
        MainActive game = TestApp.launch(false).get();
        assertEquals(List.of("window.jsb_callbacks.notificationCallback(0);"), TestApp.js("notificationCallback"));
        assertFalse(game.isGrantedNotify);
        assertSame(game, GooglePay.getInstance().getContext());
        // A denial still starts billing and queues the reminders.
        assertFalse(TestApp.queued(game).isEmpty());
    }

    @Test
    public void theBackKeyDoesNothing() throws Exception {
        MainActive game = TestApp.launch(true).get();
        // The back key must not finish the activity.
        game.onBackPressed();
        assertFalse(game.isFinishing());
    }

    /**
     * Reads a private field through reflection; only fields declared on the owner's own class are
     * found, and any other name throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
