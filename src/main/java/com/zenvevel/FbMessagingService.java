package com.zenvevel;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Only logs a refreshed token. Nothing here passes it to BlossomUtil.
 */
public class FbMessagingService extends FirebaseMessagingService {

    //FCM token 更新时调用
    @Override
    public void onNewToken(String newToken) {
        Log.e("fb","fb onNewToken:" + newToken);
    }
}
