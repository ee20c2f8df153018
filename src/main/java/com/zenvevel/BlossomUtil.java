/*
 * Static bridge between the Cocos2d-x game script and Android services. initAct must run first,
 * because the methods read the activity, the Firebase Analytics instance and the start time it
 * stores. Script calls these static methods, which forward to payment, ads, help desk, analytics,
 * in-app review, sharing and device queries. Results that arrive later go back through sendToTs,
 * which builds a call on window.jsb_callbacks and runs it on the GL thread, queuing it until
 * setJsReady replays the queue. Adjust and FCM values are cached in static fields by outside
 * callbacks and read back by the getters and getSystemInfo.
 */
package com.zenvevel;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.thinkingdata.analytics.TDAnalytics;

import com.adjust.sdk.AdjustAttribution;
import com.zenvevel.ad.MaxAdManager;
import com.zenvevel.pay.GooglePay;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import net.aihelp.config.UserConfig;
import net.aihelp.init.AIHelpSupport;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlossomUtil {
    /**
     * Set by initAct. sendToTs and getUDID check it for null, but the other methods use it
     * directly, so they need initAct to have run first.
     */
    private static MainActive mActivity;
    /**
     * Both Adjust fields start empty and are filled by the Adjust callbacks in the application
     * class. Readers get whatever is present at call time.
     */
    private static String adjustAdid = "";
    private static String adjustAttrJson = "";
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The elapsedRealtime value at initAct or at the last setServerStartTime. Because
     * elapsedRealtime keeps counting through device sleep, the measured time includes sleep.
     */
    private static long serverStartTime;


    /**
     * False until setJsReady. Until then sendToTs stores each finished call string in the list
     * below instead of running it, and setJsReady replays the list in arrival order.
     */
    private static boolean isJsReady;
    private static ArrayList<StringBuilder> cachedJsCbs = new ArrayList<StringBuilder>();

    /* 初始化 */
    public static void initAct(MainActive act) {
        mActivity = act;
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(act);
        serverStartTime = SystemClock.elapsedRealtime();
    }

    /*获取Activity*/
    public static AppActivity getActivity() {
        // Returns the stored MainActive through its AppActivity type, or null before initAct.
        return mActivity;
    }

    /* 获取Firebase */
    public static FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    public static String getLanguage() {
        // Only the language part of the default locale, such as "en"; the country part is dropped.
        return Locale.getDefault().getLanguage();
    }

    //初始化fcm uid
    public static void setLoginUid(String uid) {

        // 设置用户 ID
        FirebaseCrashlytics.getInstance().setUserId(uid);

        //初始化数数
        TDAnalytics.login(uid);

        //初始化Firebase用户
        mFirebaseAnalytics.setUserId(uid);

    }

    /* 初始化SDK: 支付和广告 */
    public static void initSdk() {
        // Both managers receive the stored activity, so this must follow initAct.
        GooglePay.getInstance().init(mActivity);
        MaxAdManager.init(mActivity);
    }

    /* 用户登录AIhelp */
    public static void loginAIhelp(String uid) {
        AIHelpSupport.login(uid);
    }

    public static void requestPermission() {


    }

    /**
     * Set only after enterAIhelp performs its own login, so later calls skip the login.
     * loginAIhelp does not set it, so the first enterAIhelp logs in once more after it.
     */
    private static boolean hasAIHelpLogin;

    /* 进入AIhelp */
    public static void enterAIhelp(String faqId, String uid, String uName, String tags, String customData) {

        //如果没有登录过
        if (!hasAIHelpLogin) {
            AIHelpSupport.login(uid);
            hasAIHelpLogin = true;
        }

        String faqIdString = faqId;
        // An empty faqId falls back to the fixed entry "E001". A null faqId throws here, because
        // equals is called on it.
        if (faqId.equals("")) faqIdString = "E001";

        //更新用户信息
        UserConfig userConfig = new UserConfig.Builder()
                .setUserName(uName)
                .setUserTags(tags)    //标签
                .setCustomData(customData)    //自定义数据
                .build();
        // The profile is updated before show, so the screen that opens carries the current name,
        // tags and custom data.
        AIHelpSupport.updateUserInfo(userConfig);

        AIHelpSupport.show(faqIdString);
    }

    /* 打开邮箱编辑界面 */
    public static void gotoEmail(String emailAdd, String mailTitle) {
        String toEmailAd;
        // An empty address falls back to a fixed support address. A null address throws at equals.
        if (emailAdd.equals("")) {
            toEmailAd = "help@contact.example";
        } else {
            toEmailAd = emailAdd;
        }

        // SENDTO with a bare "mailto:" URI limits the chooser to mail apps. With none installed
        // nothing opens.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));

        // EXTRA_EMAIL takes an array even when there is one recipient.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmailAd});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTitle);
        try {
            mActivity.startActivity(emailIntent);
        } catch (ActivityNotFoundException exception) {
            // Only the no-mail-app case is caught, and the user gets no message.
            exception.printStackTrace();
        }
    }

    /* 应用内评价 */
    public static void openAppReview() {
        ReviewManager manager = ReviewManagerFactory.create(mActivity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // Both steps are asynchronous. Only a successful request launches the review dialog, and
        // the outcome of that dialog is ignored.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(mActivity, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                });
            } else {
                // There was some problem, continue regardless of the result.
                ((ReviewException) task.getException()).getErrorCode();
            }
        });
    }

    /* 判断是否安装某个包名 */
    public static boolean isAppInstalled(String packageName) {
        // Any lookup failure reports the package as not installed.
        PackageManager pm = mActivity.getPackageManager();
        try {
            // The returned info is discarded; only whether the lookup throws decides the result.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Filled by the messaging service's onNewToken or by the fetch inside getFcmToken; null until
     * either runs.
     */
    private static String fcmToken;

    /* 初始化token */
    public static void setFcmToken(String token) {
        fcmToken = token;
    }

    /* 获取Firebase token */
    public static String getFcmToken() {
        // A cached token is returned at once. Otherwise an asynchronous fetch starts and an empty
        // string is returned now; the token reaches script later through the getFcmToken callback
        // and is cached for the next call.
        if (fcmToken != null) {
            return fcmToken;
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On a failed fetch only a warning is logged; the caller already has the
                        // empty string and no callback is sent.
                        if (!task.isSuccessful()) {
                            Log.w("firebase", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        fcmToken = token;

                        sendToTs("getFcmToken", token);
                    }
                });
        return "";
    }

    /* 定义通知 */
    public static void sendNotifyMsg(String jsonStr) {
        try {
            // Expects an object holding two-dimensional weekTitles and weekMessages and flat
            // pauseTitles and pauseMessages. All four are read and converted before anything is
            // assigned, so a missing key or a wrong shape throws before any change, and neither
            // scheduling nor the callback happens.
            JSONObject jsonObject = new JSONObject(jsonStr);

            JSONArray weekTitlesJson = jsonObject.getJSONArray("weekTitles");
            JSONArray weekMessagesJson = jsonObject.getJSONArray("weekMessages");
            JSONArray pauseTitlesJson = jsonObject.getJSONArray("pauseTitles");
            JSONArray pauseMessagesJson = jsonObject.getJSONArray("pauseMessages");

            Gson gson = new Gson();
            // The arrays are turned back into text so Gson can map them onto typed String arrays.
            String[] pauseTitles = gson.fromJson(pauseTitlesJson.toString(), String[].class);
            String[] pauseMessages = gson.fromJson(pauseMessagesJson.toString(), String[].class);
            String[][] weekTitles = gson.fromJson(weekTitlesJson.toString(), String[][].class);
            String[][] weekMessages = gson.fromJson(weekMessagesJson.toString(), String[][].class);

            // Each set that parsed replaces the texts in use, so the next schedule shows it.
            if (pauseTitles != null) mActivity.pauseTitles = pauseTitles;
            if (pauseMessages != null) mActivity.pauseMessages = pauseMessages;
            if (weekTitles != null) mActivity.weekTitles = weekTitles;
            if (weekMessages != null) mActivity.weekMessages = weekMessages;

            mActivity.setDailyNotifications();

            // After scheduling, script receives 1 if notification permission is held and 0
            // otherwise.
            int result = mActivity.isGrantedNotify ? 1 : 0;
            sendToTs("notificationCallback", result);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /* Adjust信息 */
    public static String getAdjustAttr() {
        // The JSON last built by setAdjustAttrJson, or an empty string if none has arrived or the
        // build failed.
        return adjustAttrJson;
    }

    /**
     * Flattens an attribution into JSON, writing an empty string for each null text field, then
     * caches it and sends it to script. A null attribution sends an empty string but keeps the
     * earlier cached JSON.
     */
    public static void setAdjustAttrJson(AdjustAttribution attribution) {
        JSONObject jsonObject = new JSONObject();
        if (attribution == null) {
            sendToTs("adjustAttr", "");
            return;
        }
        try {
            jsonObject.put("trackerToken", attribution.trackerToken != null ? attribution.trackerToken : "");
            jsonObject.put("trackerName", attribution.trackerName != null ? attribution.trackerName : "");
            jsonObject.put("network", attribution.network != null ? attribution.network : "");
            jsonObject.put("campaign", attribution.campaign != null ? attribution.campaign : "");
            jsonObject.put("adgroup", attribution.adgroup != null ? attribution.adgroup : "");
            jsonObject.put("creative", attribution.creative != null ? attribution.creative : "");
            jsonObject.put("clickLabel", attribution.clickLabel != null ? attribution.clickLabel : "");
            // The adid comes from setAdid rather than from the attribution, so it is empty if the
            // Adjust adid callback has not run yet.
            jsonObject.put("adid", adjustAdid != null ? adjustAdid : "");
            jsonObject.put("costType", attribution.costType != null ? attribution.costType : "");
            // JSONObject.put(String, double) throws on NaN, so a missing (null or NaN) cost is written as 0.
            jsonObject.put("costAmount", attribution.costAmount == null || Double.isNaN(attribution.costAmount) ? 0 : attribution.costAmount);
            jsonObject.put("costCurrency", attribution.costCurrency != null ? attribution.costCurrency : "");
            jsonObject.put("fbInstallReferrer", attribution.fbInstallReferrer != null ? attribution.fbInstallReferrer : "");

            // The cache is replaced only after every field is written; any failure leaves an empty
            // string, which is also what gets sent.
            adjustAttrJson = jsonObject.toString();
        } catch (Exception e) {
            adjustAttrJson = "";
        }
        sendToTs("adjustAttr", adjustAttrJson);
    }

    /* 设置ADID */
    public static void setAdid(String adid) {
        adjustAdid = adid;
    }

    /* 获取ADID */
    public static String getAdid() {
        return adjustAdid;
    }

    /* 获取UDID */
    public static String getUDID() {
        // Returns an empty string instead of failing when initAct has not run.
        String androidId = "";
        if (mActivity != null) {
            androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    /* 获取ip地址 */
    public static String getIp() {
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                NetworkInterface nif = enumeration.nextElement();
                Enumeration<InetAddress> inetAddresses = nif.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress.isSiteLocalAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /* 获得手机相关信息 */
    public static String getSystemInfo() {
        Context context = mActivity;

        ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);

        File dataDir = context.getFilesDir();

        /* json 数据 */
        SystemInfoObj obj = new SystemInfoObj();
        // Used RAM is total minus available memory: 4 GB total with 1.5 GB available reports about
        // 2.5 GB. formatFileSize turns byte counts into short human-readable sizes.
        obj.ramInfoOccupied = Formatter.formatFileSize(context, memInfo.totalMem - memInfo.availMem);
        obj.ramInfoTotal = Formatter.formatFileSize(context, memInfo.totalMem);
        // The storage figures cover the partition holding the app's files directory, not the whole
        // device.
        obj.romInfoOccupied = Formatter.formatFileSize(context, dataDir.getTotalSpace() - dataDir.getFreeSpace());
        obj.romInfoTotal = Formatter.formatFileSize(context, dataDir.getTotalSpace());
        obj.systemInfo = Build.VERSION.RELEASE;
        obj.model = Build.MODEL;
        obj.adid = adjustAdid;
        obj.ip = getIp();
        obj.udid = getUDID();
        // Carries the cached Adjust attribution JSON, so it is empty until that callback has
        // fired.
        obj.conversionData = getAdjustAttr();

        BatteryManager bm = (BatteryManager) mActivity.getSystemService(Context.BATTERY_SERVICE);
        // The capacity property is the remaining charge as a percentage.
        obj.powerPercent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        // Gson uses the field names of SystemInfoObj as JSON keys, so renaming a field changes the
        // key that script reads.
        return new Gson().toJson(obj);
    }

    /**
     * Shape of the JSON from getSystemInfo. Every field except powerPercent is formatted text.
     */
    public static class SystemInfoObj {
        String ramInfoOccupied;
        String ramInfoTotal;

        String romInfoOccupied;
        String romInfoTotal;

        String systemInfo;
        String model;
        String conversionData;
        String adid;
        String ip;
        String udid;

        int powerPercent;
    }

    /* 震动 */
    public static void vibrate(int milliseconds) {
        // When no vibrator service is returned, nothing happens.
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }

    }

    /* 保存图片到相册 */
    public static void saveImageToGallery(String filePath) throws IOException {
        // Returns quietly when the file is missing. I/O errors during the copy propagate to the
        // caller.
        File imageFile = new File(filePath);
        if (!imageFile.exists()) {
            // 文件不存在
            Log.e("BlossomUtil", "File does not exist: " + filePath);
            return;
        }

        // 设置图片的名字
        String imageName = "image_" + System.currentTimeMillis();

        // On Android 10 and later the bytes are copied through MediaStore into Pictures/MyApp,
        // labelled PNG whatever the source format. Earlier versions hand the file path to
        // insertImage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10及以上版本
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/MyApp");

            Uri uri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // When insert returns null the copy is skipped, and the method still goes on to the
            // broadcast and the toast.
            if (uri != null) {
                try (OutputStream os = mActivity.getContentResolver().openOutputStream(uri);
                     FileInputStream fis = new FileInputStream(imageFile)) {
                    // The copy runs in 1 KB chunks, and try-with-resources closes both streams.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = fis.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                }
            }
        } else {
            // Android 9及以下版本
            MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), imageFile.getAbsolutePath(), imageName, null);
        }

        // 通知相册更新，尽管使用Uri，但还是有可能没有显示出来。
        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));

        // 显示保存成功提示
        mActivity.runOnUiThread(() -> Toast.makeText(mActivity, "Save succcess", Toast.LENGTH_SHORT).show());
    }

    /* 分享 */
    public static void share(String jsonString) throws JSONException {
        // Expects an object with type plus either text or path. Malformed JSON throws
        // JSONException to the caller.
        JSONObject jsonObject = new JSONObject(jsonString);
        String type = jsonObject.optString("type");

        String text = jsonObject.optString("text", "");

        Uri uri = null;

        Intent intent = new Intent(Intent.ACTION_SEND);

        // Only the exact type text/plain takes the text branch. Any other type, including a
        // missing one read as an empty string, goes down the file branch.
        if ("text/plain".equals(type)) {

            intent.setType(type);

            intent.putExtra(Intent.EXTRA_TEXT, text);
        } else {
            String fileName = jsonObject.optString("path");
            File imageFile = new File(fileName);

            // The file must lie under a path shared by the FileProvider registered as the package
            // name plus .fileprovider. Otherwise getUriForFile throws IllegalArgumentException,
            // which is not caught here.
            uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", imageFile);

            intent.setType(type);

            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, uri);
            // setFlags replaces any earlier flags with the read grant, so the receiving app can
            // open the URI; NEW_TASK is added after both branches.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            mActivity.startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /* 支付相关 */
    public static void startPay(String cargoObj) {
        GooglePay.startGooglePay(cargoObj);
    }

    public static void consumePay(String purchasesToken) {
        GooglePay.consumePay(purchasesToken);
    }

    /*获取支付项目价格*/
    public static void getPayProducts(String productIDList) {
        // Takes product IDs as JSON array text, for example ["a","b"], and passes them on as a
        // list. Any parse error is logged and no query is made.
        try {
            // 创建一个JSONArray对象
            JSONArray jsonArray = new JSONArray(productIDList);

            // 创建一个字符串列表
            List<String> productIDListArray = new ArrayList<>();

            // 遍历JSONArray并将每个元素添加到字符串列表中
            for (int i = 0; i < jsonArray.length(); i++) {
                productIDListArray.add(jsonArray.getString(i));
            }

            // 将字符串列表传递给GooglePay方法
            GooglePay.getPayProducts(productIDListArray);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /* 游戏开始 */
    public static void setServerStartTime() {
        // Resets the base for getServerElapsedTime. Calling this at 50000 ms of elapsedRealtime
        // makes a later read at 65000 ms return 15000.
        serverStartTime = SystemClock.elapsedRealtime();
    }

    public static long getServerElapsedTime() {
        return SystemClock.elapsedRealtime() - serverStartTime;
    }

    /* 获取版本号 */
    public static int getAppVersion() {
        PackageManager pm = mActivity.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
            // The legacy integer version code; 0 if looking up the app's own package fails.
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /* 打开网页 */
    public static void openAppStore(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Opens any URL with ACTION_VIEW. Nothing catches ActivityNotFoundException, so a URL with
        // no handler throws to the caller.
        mActivity.startActivity(intent);
    }

    /* 设置Js */
    public static void setJsReady() {
        // The flag is set first so calls posted from now on run directly. Queued calls are
        // replayed in order, and one that throws is skipped without stopping the rest.
        isJsReady = true;

        for (int i = 0; i < cachedJsCbs.size(); i++) {
            StringBuilder cb = cachedJsCbs.get(i);

            try {
                Cocos2dxJavascriptJavaBridge.evalString(cb.toString());
            } catch (Exception e) {

            }
        }
        cachedJsCbs.clear();
    }

    /* 发送基础信息到firebase */
    public static void logEventToFirebase(String eventName, String paramsJsonStr) {
        // Copies each top-level key into the Bundle as a string. The first non-string value ends
        // the copy through the cast exception, but the event is still logged with the keys already
        // copied. Invalid JSON, or an empty object whose names() is null, logs the event with no
        // parameters.
        Bundle bundleParams = new Bundle();
        try {

            JSONObject jsonObject = new JSONObject(paramsJsonStr);
            JSONArray jsonArray = jsonObject.names();
            for (int i = 0; i < jsonArray.length(); i++) {
                String key = jsonArray.getString(i);
                String value = (String) jsonObject.get(key);
                bundleParams.putString(key, value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        mFirebaseAnalytics.logEvent(eventName, bundleParams);
    }

    /* 统一回调 */
    public static void sendToTs(String fn, Object... varargs) {
        // Calls made before initAct are dropped, not queued.
        if (mActivity == null) {
            return;
        }
        // Both building and running the call string happen on the GL thread, where the script
        // engine runs.
        mActivity.runOnGLThread(() -> {
            try {
                // sendToTs("adjustInitCallback", "tok", null) produces
                // window.jsb_callbacks.adjustInitCallback('tok', null);
                StringBuilder jsCb = new StringBuilder();
                jsCb.append("window.jsb_callbacks.");
                jsCb.append(fn);
                jsCb.append("(");

                for (int i = 0; i < varargs.length; i++) {
                    // Strings become single-quoted literals. Any other value, including null, is
                    // appended in its toString form, so 1 stays 1 and null prints null.
                    if (varargs[i] instanceof String) {
                        jsCb.append("'");
                        // escape so the value stays a single JS string literal
                        jsCb.append(((String) varargs[i]).replace("\\", "\\\\").replace("'", "\\'")
                                .replace("\n", "\\n").replace("\r", "\\r"));
                        jsCb.append("'");
                    } else {
                        jsCb.append(varargs[i]);
                    }
                    if (i < varargs.length - 1) jsCb.append(", ");
                }

                jsCb.append(");");

                // Before setJsReady the finished string is queued instead of run.
                if (!isJsReady) {
                    System.out.println("缓存java到js的反射函数 " + jsCb);
                    cachedJsCbs.add(jsCb);
                    return;
                }

                System.out.println("sendToTs " + jsCb);

                // Errors from running the call are swallowed.
                Cocos2dxJavascriptJavaBridge.evalString(jsCb.toString());
            } catch (Exception e) {

            }
        });
    }
}
