/*
 * Tests the game's reminders: a week of daily reminders queued as WorkManager work at three times
 * of day, reminders posted through NotificationManager, a come-back reminder after a pause, and
 * texts replaced from JS. Queued work is read with TestApp.queued and posted notifications through
 * Robolectric's notification shadow.
 */
package com.zenvevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.impl.model.WorkSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Hour and minute of each daily slot. A reminder's index here is the last digit of its id.
     */
    private static final int[][] SLOTS = {{10, 0}, {12, 30}, {21, 0}};

    @Test
    public void aWeekOfDailyRemindersIsQueuedWithoutPastSlots() throws Exception {
        MainActive game = TestApp.launch(true).get();
        List<WorkSpec> reminders = TestApp.queued(game);
        long now = System.currentTimeMillis();

        // Counts the slots still ahead today, since slots already past today are expected not to
        // be queued.
        int futureToday = 0;
        for (int[] slot : SLOTS) {
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, slot[0]);
            today.set(Calendar.MINUTE, slot[1]);
            today.set(Calendar.SECOND, 0);
            if (today.getTimeInMillis() > now) futureToday++;
        }
        // 18 is six more days of three slots, plus today's slots not yet passed. At 11:00, for
        // example, only 12:30 and 21:00 remain, so 20 reminders are expected.
        assertEquals(18 + futureToday, reminders.size());
        for (WorkSpec reminder : reminders) {
            // The id packs weekday*10 + slot, so id 32 means weekday 3 at slot 2 (21:00). Weekday
            // is compared with DAY_OF_WEEK - 1, so 0 is Sunday.
            int id = reminder.input.getInt("id", -1);
            int weekday = id / 10;
            int slot = id % 10;
            Calendar due = Calendar.getInstance();
            // The 30 seconds move the check to mid-minute, so a small gap between when the delay
            // was computed and now cannot push it across a minute boundary.
            due.setTimeInMillis(now + reminder.initialDelay + 30_000);
            assertEquals(weekday, due.get(Calendar.DAY_OF_WEEK) - 1);
            assertEquals(SLOTS[slot][0], due.get(Calendar.HOUR_OF_DAY));
            assertEquals(SLOTS[slot][1], due.get(Calendar.MINUTE));
            assertEquals(game.weekTitles[slot][weekday], reminder.input.getString("title"));
            assertEquals(game.weekMessages[slot][weekday], reminder.input.getString("message"));
        }
        // No two reminders share an id.
        assertEquals(reminders.size(), reminders.stream().map(r -> r.input.getInt("id", -1)).distinct().count());

        game.sendAlarmNotify(-1, 5, "past", "past");
        // The call above added no work, so the count is unchanged.
        assertEquals(reminders.size(), TestApp.queued(game).size());
    }

    @Test
    public void aDueReminderIsShownAndOpensTheGame() throws Exception {
        MainActive game = TestApp.launch(true).get();
        game.sendAlarmNotify(1, 7, "Title", "Message");
        // Posting is awaited instead of checked at once, since it completes after sendAlarmNotify
        // returns.
        TestApp.await(() -> !notifications(game).isEmpty());

        Notification shown = notifications(game).get(0);
        assertEquals(MainActive.CHANNEL_ID, shown.getChannelId());
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message", shown.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification is expected to open MainActive.
        assertEquals(MainActive.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void noReminderIsShownWithoutThePermission() throws Exception {
        MainActive game = TestApp.launch(false).get();
        // Calls the receiver directly, as a due reminder would, while the notification permission
        // was denied at launch.
        new NotificationReceiver().onReceive(game, new Intent(game, NotificationReceiver.class)
                .putExtra("id", 3).putExtra("title", "Title").putExtra("message", "Message"));
        assertTrue(notifications(game).isEmpty());
    }

    @Test
    public void fiveMinutesAfterAPauseAComeBackReminderIsShown() throws Exception {
        ActivityController<MainActive> game = TestApp.launch(true);
        game.pause();
        // Advances the main looper's clock five minutes, so delayed main-thread tasks due by then
        // run.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        TestApp.await(() -> !notifications(game.get()).isEmpty());

        Notification shown = notifications(game.get()).get(0);
        // The title must be one of pauseTitles, and the message the pauseMessages entry at the
        // same index.
        int index = Arrays.asList(game.get().pauseTitles).indexOf(shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(index >= 0);
        assertEquals(game.get().pauseMessages[index], shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void comingBackWithinFiveMinutesCancelsTheComeBackReminder() throws Exception {
        ActivityController<MainActive> game = TestApp.launch(true);
        int queued = TestApp.queued(game.get()).size();
        game.pause();
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        game.resume();
        // Six minutes have passed since the pause in all, yet the work count matches the count
        // before it, so resuming removed the come-back reminder.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertEquals(queued, TestApp.queued(game.get()).size());
    }

    @Test
    public void textsFromJsReplaceThePresetOnesAndTheRemindersAreQueuedAgain() throws Exception {
        MainActive game = TestApp.launch(true).get();
        String[] day = {"0", "1", "2", "3", "4", "5", "6"};
        // All three slots get the same day array, so each reminder's title becomes its weekday
        // digit.
        String[][] week = {day, day, day};
        String json = "{\"weekTitles\":" + jsonArray(week) + ",\"weekMessages\":" + jsonArray(week)
                + ",\"pauseTitles\":" + jsonArray(day) + ",\"pauseMessages\":" + jsonArray(day) + "}";

        BlossomUtil.sendNotifyMsg(json);

        assertArrayEquals(day, game.pauseTitles);
        assertArrayEquals(day, game.pauseMessages);
        for (WorkSpec reminder : TestApp.queued(game)) {
            // id / 10 is the weekday, so id 41 must now have the title "4".
            assertEquals(String.valueOf(reminder.input.getInt("id", -1) / 10), reminder.input.getString("title"));
        }
        // One callback came at launch. The accepted texts send a second, with 1.
        assertEquals(2, TestApp.js("notificationCallback").size());
        assertEquals("window.jsb_callbacks.notificationCallback(1);", TestApp.js("notificationCallback").get(1));
    }

    @Test
    public void textsMissingAKeyChangeNothing() throws Exception {
        MainActive game = TestApp.launch(true).get();
        List<String> before = ids(TestApp.queued(game));
        String[] pauseTitles = game.pauseTitles;

        // pauseMessages is missing, so the queued work and pause texts stay as they were and no
        // callback is sent.
        BlossomUtil.sendNotifyMsg("{\"weekTitles\":[],\"weekMessages\":[],\"pauseTitles\":[\"x\"]}");

        assertEquals(before, ids(TestApp.queued(game)));
        assertArrayEquals(pauseTitles, game.pauseTitles);
        assertEquals(1, TestApp.js("notificationCallback").size());
    }

    private static List<Notification> notifications(MainActive game) {
        return shadowOf(game.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static List<String> ids(List<WorkSpec> specs) {
        // Sorted so the comparison ignores the order in which work is listed.
        return specs.stream().map(spec -> spec.id).sorted().collect(Collectors.toList());
    }

    private static String jsonArray(Object[] values) {
        // Nested arrays recurse; each leaf is wrapped in double quotes as it stands, so {"0","1"}
        // becomes ["0","1"].
        return Arrays.stream(values).map(v -> v instanceof Object[] ? jsonArray((Object[]) v) : "\"" + v + "\"")
                .collect(Collectors.joining(",", "[", "]"));
    }
}
