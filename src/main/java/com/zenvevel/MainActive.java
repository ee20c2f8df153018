/*
 * Runs the game activity and drives its local reminders. On create it asks for the notification
 * permission on API 33 and later, and each branch of that request ends in gameNextStart, which
 * initializes the SDK, creates the channel and queues a week of reminders at three times a day
 * through WorkManager. Every reminder goes through sendAlarmNotify, which turns an id, title and
 * message into a delayed one-time work request for NotificationWorker. While the activity is
 * paused a handler waits five minutes and then queues one extra reminder, and resuming cancels
 * that wait.
 */
package com.zenvevel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;

public class MainActive extends AppActivity {
    /**
     * Both fields are replaced on each pause; onResume uses the latest pair to cancel the waiting
     * reminder.
     */
    private Handler pauseMsgHandler;
    private Runnable pauseMsgRunnable;
    /**
     * True when notifications are allowed; it stays false when the rationale branch starts the
     * game without asking.
     */
    boolean isGrantedNotify;

    /**
     * Seven entries that line up index for index with pauseMessages, so one random index picks a
     * matching title and message.
     */
    String[] pauseTitles = {
            "Don’t Let the Flowers Wilt! 🌼",
            "Your Garden Awaits! 🌷",
            "Blossom Adventure Awaits! 🌼",
            "Time to Bloom Again! 🌻",
            "Come Back to the Bloom! 🌸",
            "Your Blossoms Are Lonely! 🌼",
            "Don’t Forget Your Flower Friends! 🌸"
    };

    String[] pauseMessages = {
            "🌸 Your blossoms awaits you! Come back and keep the fun blooming! 🌻",
            "Psst! Your flowers miss you! 🌼 The garden is calling! 🌈",
            "Your flowers are feeling lonely! 🌸 Come back and match those blossoms for more fun and excitement!🌟",
            "Don’t leave your flowers hanging! 🌷 Return and let the matching magic continue! Your garden needs you! 🌼",
            "🌼 Dive back into Blossom Match and let the fun blossom once more! Adventure awaits! 🌈",
            "Hey, flower friend! 🌻 Your garden is waiting for you! Come back to Blossom Match and let the fun continue! 🌈",
            "Your blossoms are missing you! 🌿 Jump back into Blossom Match and keep the flower fun blooming! 🌟"
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initAct receives the activity before the permission request, whose branches all end in
        // gameNextStart and BlossomUtil.initSdk.
        BlossomUtil.initAct(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // This reaches registerForActivityResult while onCreate is still running, which the
        // library requires, since launchers must be registered before the activity is started.
        askNotificationPermission();
    }

    private void gameNextStart(){
        BlossomUtil.initSdk();
        // The channel is created before reminders are queued, so CHANNEL_ID exists on API 26+ by
        // the time they post.
        createNotificationChannel();
        setDailyNotifications();
    }

    private void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // notification will show
                isGrantedNotify = true;
                gameNextStart();
            } else {
                // When the system says a rationale should be shown, the game starts without asking
                // again and without reporting notificationCallback to the script side.
                if (ApiHelper.shouldShowRationale(this, android.Manifest.permission.POST_NOTIFICATIONS)) {
                    gameNextStart();
                } else {
                    // Directly ask for the permission
                    ActivityResultLauncher<String> requestPermissionLauncher =
                            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                                // Runs after the user answers: the result is stored, reported as 1
                                // or 0, and only then does the game start.
                                isGrantedNotify = isGranted;
                                BlossomUtil.sendToTs("notificationCallback",isGranted?1:0);
                                gameNextStart();
                            });
                    requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }else{
             // Below API 33 notifications need no runtime permission, so they count as granted and
             // 1 is reported.
             isGrantedNotify = true;
             BlossomUtil.sendToTs("notificationCallback",1);
            gameNextStart();
        }
    }

    public static final String CHANNEL_ID = "BLOSSOM";

    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "blossomName";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // CHANNEL_ID is also the channel NotificationReceiver builds on; creating a channel
            // whose id already exists does not add a second one.
            NotificationChannel channel = ApiHelper.newNotificationChannel(CHANNEL_ID, name, importance);
            // getSystemService by class needs API 23, which the surrounding API 26 check already
            // covers.
            NotificationManager notificationManager = (NotificationManager) ApiHelper.getSystemService(this, NotificationManager.class) ;
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Rows are the three daily slots (10:00, 12:30, 21:00) in the order of timesH and timesM;
     * columns are weekdays 0 to 6 with Sunday as 0, as computed in setDailyNotifications.
     */
    String[][] weekTitles = {
            {
                    "Morning Match Magic! ✨", "Rise and Shine! 🌼", "Blooming Breakfast! 🍽️", "Flower Power Morning! 🌞",
                    "Good Morning, Blossom Buddy! 🌷", "Morning Bloom Boost! 🌅", "Fresh Start with Flowers! 🌻"
            },
            {
                    "Lunch Break Blooms! 🍽️", "Midday Match-Up! 🌟", "Flower Fiesta at Noon! 🎉", "Midday Blossom Boost! 🌼",
                    "Blooming Good Lunch! 🥗", "Midday Flower Escape! 🌼", "Lunch & Bloom Time! 🍉"
            },
            {
                    "Evening Blossom Bliss! 🌙", "Nighttime Flower Power! 🌺", "Blossom Before Bed! 💤",
                    "Evening Petal Party! 🎉", "Goodnight, Flower Friend! 🌷", "Evening Petal Relaxation! 🌜",
                    "Nighttime Blossom Adventure! 🌌"
            }
    };

    /**
     * Same layout as weekTitles, so [j][weekday] gives the message for the same slot and day as
     * the title.
     */
    String[][] weekMessages = {
            {
                    "Wake up and smell the flowers! 🌷 Let’s make today a blooming success! 🌻",
                    "Good morning, flower lover! 🌞 Start your day with a blooming adventure in Blossom Match! 🌸",
                    "Breakfast is served! 🌼 How about a side of flower matching?🌈",
                    "🌸 It’s time to match those blossoms and kickstart your day with joy! 🌼",
                    "Ready to bloom? 🌻 Jump into Blossom Match and let the flower fun fill your morning with happiness! 🌟",
                    "🌼 Start your day with a splash of color in Blossom Match! Let’s make those flowers pop! 🌺",
                    "Good morning! 🌞 Why not kick off your day with some blooming fun? Match those flowers! 🌸"
            },
            {
                    "🌼 Take a moment to match those blossoms and refresh your day with some colorful fun! 🌈",
                    "Feeling the midday slump? 🌞 Let Blossom Match lift your spirits! 🌸",
                    "🌻 Match flowers during your lunch break and let the good times bloom! Who says lunch can’t be fun? 🌈",
                    "Need a pick-me-up? 🌸 Jump into Blossom Match and let the flowers brighten your day! 🌞",
                    "Lunch is better with flowers! 🌷 Take a break and dive into Blossom Match for some colorful fun! 🌼",
                    "Need a break from the hustle? 🌿 Dive into Blossom Match and let the flower fun refresh your spirit! 🌈",
                    "Take a flower-filled lunch break! 🌷 Match your way to happiness in Blossom Match! 🌟"
            },
            {
                    "🌼 Unwind after a long day and let the blossoms bring you joy before bedtime! 🌙",
                    "Ready to relax? 🌷 Dive into Blossom Match and drift into a world of dreams! 🌌",
                    "Don’t forget to match before you sleep! 🌼 A little flower fun can make your dreams even sweeter! 🌙",
                    "Join the petal party tonight! 🌸 Match flowers and let the fun carry you into a peaceful night! 🌼",
                    "Time to say goodnight! 🌙 But first, a little flower matching! Let’s end the day on a blooming high note! 🌌",
                    "Unwind with some flower magic! 🌸 Blossom Match tonight and relax with the colorful blooms! Sweet dreams await! 🌙",
                    "Ready for a nighttime adventure? 🌺 Match flowers and let the soothing colors guide you to a peaceful night! 🌙"
            }

    };

    void setDailyNotifications() {
        WorkManager workManager = WorkManager.getInstance(this);
        // Clearing all queued work first keeps repeated calls from stacking duplicate reminders;
        // it also drops a pending pause reminder.
        workManager.cancelAllWork();
        Calendar today =Calendar.getInstance();
        int currentDay = today.get(Calendar.DAY_OF_MONTH);
        int currentWeek = today.get(Calendar.DAY_OF_WEEK);
        int[] timesH = {10, 12, 21};
        int[] timesM = {0, 30, 0};
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 7; i++) {
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so this maps day i to 0..6; on a Thursday
                // (5) with i = 4 it gives (5 + 4 - 1) % 7 = 1, Monday.
                int weekday = (currentWeek + i - 1) % 7;
                Calendar notifyTime = (Calendar) today.clone();
                // Calendar is lenient by default, so a day past the month's end rolls into the
                // next month: the 30th plus 3 in a 31-day month becomes the 2nd.
                notifyTime.set(Calendar.DAY_OF_MONTH, currentDay + i);
                notifyTime.set(Calendar.HOUR_OF_DAY, timesH[j]);
                notifyTime.set(Calendar.MINUTE, timesM[j]);
                notifyTime.set(Calendar.SECOND, 0);
                notifyTime.set(Calendar.MILLISECOND, 0);
                // The delay is measured from now; slots already past today come out negative and
                // sendAlarmNotify drops them, so at most 21 requests are queued.
                long delay = notifyTime.getTimeInMillis() - System.currentTimeMillis();
                // Ids are weekday * 10 + j, so Monday evening gives 1 * 10 + 2 = 12; the 21 slots
                // get distinct ids between 0 and 62, none equal to the pause reminder's 100.
                sendAlarmNotify(delay, weekday * 10 + j, weekTitles[j][weekday], weekMessages[j][weekday]);
            }
        }

    }

    public void sendAlarmNotify(long delay, int id, String title, String message) {
        // Only a negative delay is skipped; a delay of zero is still queued.
        if (delay < 0) return;
        // The worker receives the id, title and message under the keys id, title and message.
        Data inputData = new Data.Builder()
                .putInt("id", id)
                .putString("title", title)
                .putString("message", message)
                .build();
        OneTimeWorkRequest notificationRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInputData(inputData)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build();
        WorkManager.getInstance(this).enqueue(notificationRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both fields stay null until the first pause; removing the runnable cancels the reminder
        // when the user returns within five minutes.
        if (pauseMsgHandler != null && pauseMsgRunnable != null) {
            pauseMsgHandler.removeCallbacks(pauseMsgRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Handler() binds to the looper of the calling thread, here the main thread that runs
        // onPause.
        pauseMsgHandler = new Handler();
        pauseMsgRunnable = new Runnable() {
            @Override
            public void run() {
                // nextInt(7) returns 0..6, the index range of both seven-entry pause arrays.
                int idx = new Random().nextInt(7);
                String title = pauseTitles[idx];
                String message = pauseMessages[idx];
                // A 1 ms delay queues the reminder to run almost at once; id 100 keeps it apart
                // from the daily ids.
                sendAlarmNotify(1,100,title,message);
            }
        };
        // 1000 * 60 * 5 = 300000 ms, five minutes.
        pauseMsgHandler.postDelayed(pauseMsgRunnable, 1000*60*5);
    }

    @Override
    public void onBackPressed() {
        // 什么都不做，禁用返回键
    }
}
