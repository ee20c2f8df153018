/*
 * Turns a received broadcast into a status bar notification: onReceive reads the id, title and
 * message extras, and showNoticeMsg builds a notification on MainActive's channel that opens
 * MainActive when tapped. It is posted only when POST_NOTIFICATIONS is granted.
 */
package com.zenvevel;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.zenvevel.match.flower.sort.game.R;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Increments on every post, so each notification gets a new id and none replaces an earlier
     * one; being static, it restarts at 0 in a new process.
     */
    private static int notifyId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("id", 0);
        String title = intent.getStringExtra("title");
        String msg = intent.getStringExtra("message");
        showNoticeMsg(context, id, title, msg);
    }

    private void showNoticeMsg(Context context, int id, String title, String msg) {
        Intent intent = new Intent(context, MainActive.class);
        // The extra id is used as the request code, so broadcasts with different ids get separate
        // PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MainActive.CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher) //通知在手机状态栏顶部显示的 Icon图标
                .setContentTitle(title) //通知下拉列表时展示的标题
                .setContentText(msg) //通知下拉列表时展示的内容
                .setPriority(NotificationCompat.PRIORITY_DEFAULT) //展示优先级，过低可能不会显示
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Without the permission the notification is built but not posted, and nothing is
        // reported.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManagerCompat.notify(notifyId++, builder.build());
        }
    }
}
