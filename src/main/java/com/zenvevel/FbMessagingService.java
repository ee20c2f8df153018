package com.zenvevel;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Logs a refreshed token and hands it to BlossomUtil, which caches it for getFcmToken.
 */
public class FbMessagingService extends FirebaseMessagingService {

    //FCM token 更新时调用
    @Override
    public void onNewToken(String newToken) {
        Log.e("fb","fb onNewToken:" + newToken);
        BlossomUtil.setFcmToken(newToken);
    }
}
