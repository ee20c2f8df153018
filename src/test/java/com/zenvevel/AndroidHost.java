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

import androidx.startup.AppInitializer;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.sessions.SessionLifecycleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The part of Android that Robolectric leaves to the host. Robolectric creates the application from
 * the manifest, but grants no install-time permission, runs none of the content providers that the
 * manifest declares and connects no in-app service: this does those, as Android would, then
 * launches the launcher activity. The start (AppStart) and the tests go through it.
 */
public final class AndroidHost {
    /** The manifest's services that the libraries bind to. */
    private static final List<Class<? extends Service>> BOUND_SERVICES =
            List.of(SessionLifecycleService.class, AppMeasurementService.class);

    private AndroidHost() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start() throws Exception {
        newProcess();
        grantInstallPermissions();
        // Robolectric creates the application from the manifest here (lazyApplication=ON).
        Application app = RuntimeEnvironment.getApplication();
        // Android names the app's process in its ApplicationInfo; left null, WorkManager takes this
        // for a secondary process and runs no work.
        app.getApplicationInfo().processName = Application.getProcessName();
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

    /**
     * Android starts each launch in a new process. Robolectric creates a new application for each
     * test in the same JVM, so the process-wide singletons that an earlier launch left in the
     * libraries are cleared, and this launch's providers start them for this application.
     */
    private static void newProcess() throws ReflectiveOperationException {
        FirebaseApp.clearInstancesForTest();
        for (Field instance : List.of(AppInitializer.class.getDeclaredField("sInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"))) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Android grants the manifest's install-time permissions before the app runs; the runtime one,
     * POST_NOTIFICATIONS, is left for the app to ask for. ShadowApplication's public grant needs the
     * application, whose onCreate would then run first, so the instrumentation's grant is called.
     */
    private static void grantInstallPermissions() throws Exception {
        Properties config = new Properties();
        config.load(AndroidHost.class.getResourceAsStream("/com/android/tools/test_config.properties"));
        NodeList permissions = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(config.getProperty("android_merged_manifest"))).getElementsByTagName("uses-permission");
        List<String> install = new ArrayList<>();
        for (int i = 0; i < permissions.getLength(); i++) {
            install.add(((Element) permissions.item(i)).getAttribute("android:name"));
        }
        install.remove(Manifest.permission.POST_NOTIFICATIONS);
        Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        Method grant = ShadowInstrumentation.class.getDeclaredMethod("grantPermissions", String[].class);
        grant.setAccessible(true);
        grant.invoke(instrumentation, (Object) install.toArray(new String[0]));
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

    /**
     * Lets background threads work, running what they post to the main thread, until done or the
     * time is up; says whether it is done.
     */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
