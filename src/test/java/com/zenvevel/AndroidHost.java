package com.zenvevel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.sessions.SessionLifecycleService;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The part of Android that Robolectric leaves to the host. Robolectric creates the application from
 * the manifest, but runs none of the content providers that the manifest declares and connects no
 * in-app service: this does both, as Android would, then launches the launcher activity.
 */
public final class AndroidHost {
    /** The manifest's services that the libraries bind to. */
    private static final List<Class<? extends Service>> BOUND_SERVICES =
            List.of(SessionLifecycleService.class, AppMeasurementService.class);

    private AndroidHost() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android names the app's process in its ApplicationInfo; left null, WorkManager takes this
        // for a secondary process and runs no work.
        app.getApplicationInfo().processName = Application.getProcessName();
        // Install-time permissions are granted; the runtime one is left for the app to ask for.
        for (String permission : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (!permission.equals(Manifest.permission.POST_NOTIFICATIONS)) shadowOf(app).grantPermissions(permission);
        }
        for (Class<? extends Service> service : BOUND_SERVICES) {
            // The action is the one AppMeasurementService answers; SessionLifecycleService takes any.
            Intent bind = new Intent("com.google.android.gms.measurement.START").setClass(app, service);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                    Robolectric.buildService(service, bind).create().get().onBind(bind));
        }
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> activity = (Class<T>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(activity, launch).setup();
    }

    /** Answers the activity's last permission request as the user would in the system's dialog. */
    public static void answerPermissionRequest(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Lets background threads work for up to the given time, running what they post to the main thread. */
    public static void runFor(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
