/*
 * Wraps platform calls that need newer API levels, each marked with @RequiresApi so callers must
 * check the SDK level first; MainActive uses them to build its notification channel, fetch a
 * system service by class and ask whether to show a permission rationale.
 */
package com.zenvevel;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class ApiHelper {
    private ApiHelper() {
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel newNotificationChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public static Object getSystemService(MainActive mainActive, Class serviceClass) {
        return mainActive.getSystemService(serviceClass);
    }
    @RequiresApi(Build.VERSION_CODES.M)
    public static boolean shouldShowRationale(MainActive mainActive,String permission) {
        return   mainActive.shouldShowRequestPermissionRationale(permission);
    }

}
