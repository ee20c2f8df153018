/*
 * Checks the static BlossomUtil bridge that JS calls into. Each test first launches the game
 * through TestApp and then calls one bridge method. The effect is read back through Robolectric's
 * shadows, through TestApp.logs (log lines by tag) or through TestApp.js (the JS calls sent, by
 * callback name). TestApp.await polls for results that background SDK threads produce later.
 */
package com.zenvevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import com.adjust.sdk.AdjustAttribution;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class BlossomUtilTest {

    @Test
    public void deviceFacts() throws Exception {
        MainActive game = TestApp.launch(true).get();
        // The id is written after launch, and getUDID still returns it, so the id is read at call
        // time and not cached at start.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        assertEquals(Locale.getDefault().getLanguage(), BlossomUtil.getLanguage());
        assertEquals("a1b2c3", BlossomUtil.getUDID());
        String ip = BlossomUtil.getIp();
        // A host with no usable interface gives an empty string; any other answer must be a
        // private LAN address such as 192.168.x.x.
        assertTrue(ip.isEmpty() || InetAddress.getByName(ip).isSiteLocalAddress());
        assertEquals(35, BlossomUtil.getAppVersion());
        JSONObject info = new JSONObject(BlossomUtil.getSystemInfo());
        assertEquals("a1b2c3", info.getString("udid"));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.RELEASE, info.getString("systemInfo"));
        assertEquals(ip, info.getString("ip"));
        // Only presence is checked, because the total depends on the host the test runs on.
        assertFalse(info.getString("ramInfoTotal").isEmpty());
    }

    @Test
    public void theUserIdGoesToCrashlyticsThinkingDataAndAnalytics() throws Exception {
        // Firebase Analytics logs under the FA tag; verbose logging makes its user-property and
        // event lines visible to TestApp.logs.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        MainActive game = TestApp.launch(true).get();
        BlossomUtil.setLoginUid("user-7");
        // The ThinkingData login is logged at once and needs no wait, while Analytics and
        // Crashlytics write on their own threads and are awaited.
        assertEquals(List.of("login user-7"), TestApp.logs("TDAnalytics"));
        TestApp.await(() -> TestApp.logs("FA").stream().anyMatch(m -> m.contains("user_id") && m.contains("user-7")));
        // Crashlytics keeps user data in files below .crashlytics.v3, which crashlyticsUserData
        // reads.
        TestApp.await(() -> crashlyticsUserData(game).contains("user-7"));
    }

    @Test
    public void theSupportDeskLogsInOnceAndOpensTheAskedEntrance() throws Exception {
        TestApp.launch(true);
        BlossomUtil.loginAIhelp("u0");
        // An empty entrance falls back to E001, and this first enter logs in as u1.
        BlossomUtil.enterAIhelp("", "u1", "Ann", "vip", "{}");
        // There is no login for u2 and the entrance shows for u1, so once the user is logged in at
        // the first enter, later enters keep that user and change only the entrance and the user
        // info.
        BlossomUtil.enterAIhelp("F12", "u2", "Bob", "new", "");
        assertEquals(List.of("login u0", "login u1",
                "show E001 for u1 {userName=Ann, userTags=vip, customData={}}",
                "show F12 for u1 {userName=Bob, userTags=new, customData=}"), TestApp.logs("AIHelpSupport"));
    }

    @Test
    public void eMailGoesToTheGivenOrTheDefaultAddressAndWithoutAMailAppNowhere() throws Exception {
        MainActive game = TestApp.launch(true).get();
        // An empty address falls back to the default support address; the mailto: data limits the
        // chooser to mail apps.
        BlossomUtil.gotoEmail("", "Help");
        Intent mail = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(new String[]{"help@contact.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        BlossomUtil.gotoEmail("me@example.org", "Hi");
        assertArrayEquals(new String[]{"me@example.org"}, shadowOf(game).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));

        shadowOf(game).clearNextStartedActivities();
        // With activity checking on, Robolectric resolves no handler, as on a device without a
        // mail app, so gotoEmail must start nothing and throw nothing.
        shadowOf(game.getApplication()).checkActivities(true);
        BlossomUtil.gotoEmail("", "Help");
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void aFailedReviewRequestIsIgnored() throws Exception {
        TestApp.launch(true);
        BlossomUtil.openAppReview();
        TestApp.await(() -> TestApp.logs("PlayCore").stream().anyMatch(m -> m.contains("requestInAppReview")));
        // The extra half second lets the failed review request complete; the test fails only if
        // that failure surfaces as an exception.
        AndroidHost.runUntil(() -> false, 500);
    }

    @Test
    public void installedAppsAreFoundByPackageName() throws Exception {
        MainActive game = TestApp.launch(true).get();
        assertTrue(BlossomUtil.isAppInstalled(game.getPackageName()));
        assertFalse(BlossomUtil.isAppInstalled("com.example.absent"));
    }

    @Test
    public void aRefreshedPushTokenIsCachedForJs() throws Exception {
        TestApp.launch(true);
        // The FCM token fetch fails under Robolectric, as the awaited log shows, so the cache
        // stays empty until onNewToken fills it.
        assertEquals("", BlossomUtil.getFcmToken());
        TestApp.await(() -> TestApp.logs("firebase").contains("Fetching FCM registration token failed"));

        Robolectric.buildService(FbMessagingService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", BlossomUtil.getFcmToken());
    }

    @Test
    public void attributionIsStoredAndSentWithTheAdid() throws Exception {
        TestApp.launch(true);
        BlossomUtil.setAdid("adid-9");
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerName = "tracker";
        // JSON has no NaN, and the stored attribution must show a costAmount of 0 instead.
        attribution.costAmount = Double.NaN;
        BlossomUtil.setAdjustAttrJson(attribution);
        String stored = BlossomUtil.getAdjustAttr();
        JSONObject json = new JSONObject(stored);
        assertEquals("tracker", json.getString("trackerName"));
        assertEquals("adid-9", json.getString("adid"));
        assertEquals(0, json.getDouble("costAmount"), 0);
        assertEquals("adid-9", BlossomUtil.getAdid());

        // A null attribution leaves the stored JSON as it was but still sends JS an empty
        // adjustAttr call, which makes the two calls awaited below.
        BlossomUtil.setAdjustAttrJson(null);
        assertEquals(stored, BlossomUtil.getAdjustAttr());
        assertEquals(List.of("window.jsb_callbacks.adjustAttr('" + stored + "');",
                "window.jsb_callbacks.adjustAttr('');"), TestApp.js("adjustAttr"));
    }

    @Test
    public void vibrateRunsTheVibrator() throws Exception {
        MainActive game = TestApp.launch(true).get();
        BlossomUtil.vibrate(120);
        Vibrator vibrator = game.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void aPictureIsCopiedIntoTheGalleryAndAMissingOneOnlyLogged() throws Exception {
        MainActive game = TestApp.launch(true).get();
        // The missing file is only logged: there is no toast and no gallery entry.
        BlossomUtil.saveImageToGallery(new File(game.getFilesDir(), "absent.png").getPath());
        assertNull(ShadowToast.getLatestToast());

        File picture = new File(game.getFilesDir(), "shot.png");
        byte[] bytes = {1, 2, 3};
        Files.write(picture.toPath(), bytes);
        BlossomUtil.saveImageToGallery(picture.getPath());

        assertEquals("Save succcess", ShadowToast.getTextOfLatestToast());
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH};
        try (Cursor saved = game.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            assertEquals(1, saved.getCount());
            saved.moveToFirst();
            assertArrayEquals(bytes, Files.readAllBytes(new File(saved.getString(0)).toPath()));
            assertEquals("image/png", saved.getString(1));
            // The copy goes into MediaStore under Pictures/MyApp as image/png, and its DATA path
            // must hold the same three bytes as the source file.
            assertEquals("Pictures/MyApp", saved.getString(2));
        }
    }

    @Test
    public void textAndFilesAreShared() throws Exception {
        MainActive game = TestApp.launch(true).get();
        BlossomUtil.share("{\"type\":\"text/plain\",\"text\":\"Come play\"}");
        Intent text = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("Come play", text.getStringExtra(Intent.EXTRA_TEXT));

        File picture = new File(game.getFilesDir(), "shot.png");
        // shot.png is never written in this test, so the share builds its content URI from the
        // path alone, through the FileProvider whose authority is the package name plus
        // .fileprovider.
        BlossomUtil.share("{\"type\":\"image/png\",\"path\":\"" + picture.getPath() + "\"}");
        Intent file = shadowOf(game).getNextStartedActivity();
        assertEquals("image/png", file.getType());
        assertEquals(Uri.parse("content://com.zenvevel.match.flower.sort.game.fileprovider/files/shot.png"),
                file.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant lets the receiving app open the content URI, and the new-task flag lets
        // the activity start from outside a task.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, file.getFlags());
    }

    @Test
    public void theSessionClockCountsFromItsMark() throws Exception {
        TestApp.launch(true);
        BlossomUtil.setServerStartTime();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        // setServerStartTime marks the clock: after the shadow clock moves on 1500 ms, the elapsed
        // time is exactly 1500.
        assertEquals(1500, BlossomUtil.getServerElapsedTime());
    }

    @Test
    public void aLinkOpensInAViewer() throws Exception {
        MainActive game = TestApp.launch(true).get();
        BlossomUtil.openAppStore("https://example.org/game");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/game"), view.getData());
    }

    @Test
    public void analyticsEventsKeepTheirStringParams() throws Exception {
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        TestApp.launch(true);
        BlossomUtil.logEventToFirebase("level_start", "{\"level\":\"3\",\"mode\":\"hard\"}");
        // The n param is a number, not a string; the test requires a=x to be logged and z=y not to
        // be, so nothing after n is carried.
        BlossomUtil.logEventToFirebase("level_end", "{\"a\":\"x\",\"n\":5,\"z\":\"y\"}");
        TestApp.await(() -> event("level_start").contains("level=3") && event("level_start").contains("mode=hard"));
        TestApp.await(() -> event("level_end").contains("a=x"));
        // This is checked only once a=x has appeared, so the event has been logged by then.
        assertFalse(event("level_end").contains("z=y"));
    }

    /**
     * Joins the text of every user-data file under .crashlytics.v3. An IO error, such as a
     * directory not yet written, gives an empty string, so await keeps polling instead of failing.
     */
    private static String crashlyticsUserData(MainActive game) {
        try (Stream<Path> files = Files.walk(game.getFilesDir().toPath().resolve(".crashlytics.v3"))) {
            return files.filter(file -> file.endsWith("user-data")).map(file -> {
                try {
                    return Files.readString(file);
                } catch (IOException e) {
                    return "";
                }
            }).collect(Collectors.joining());
        } catch (IOException e) {
            return "";
        }
    }

    private static String event(String name) {
        // The trailing comma after the name stops one event name from matching a longer one, so
        // level_start is not matched by a prefix. An unlogged event gives an empty string.
        return TestApp.logs("FA").stream().filter(m -> m.startsWith("Logging event: origin=app,name=" + name + ","))
                .findFirst().orElse("");
    }
}
