package com.zenvevel;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Runs a reminder that MainActive.sendAlarmNotify queued once its delay is over: the id, title and
 * message of its input data go to NotificationReceiver, which posts the notification.
 */
public class NotificationWorker extends Worker {

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        Intent intent = new Intent(getApplicationContext(), NotificationReceiver.class)
                .putExtra("id", data.getInt("id", 0))
                .putExtra("title", data.getString("title"))
                .putExtra("message", data.getString("message"));
        new NotificationReceiver().onReceive(getApplicationContext(), intent);
        return Result.success();
    }
}
