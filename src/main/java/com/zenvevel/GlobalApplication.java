/*
 * Starts the Adjust SDK when the process is created and wires its callbacks into BlossomUtil.
 * Session results go to script through sendToTs, attribution changes become cached JSON, and the
 * adid is stored for later reads. sendToTs drops any callback that fires before the activity calls
 * initAct.
 */
package com.zenvevel;

import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;

public class GlobalApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Adjust environment

        AdjustConfig config = new AdjustConfig(this, "YOURAPPTOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION);

        // 开启cost数据
        config.enableCostDataInAttribution();

        // 初始化回调
        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onSessionTrackingSucceeded(AdjustSessionSuccess adjustSessionSuccess) {
                // A successful session reports the app token and the adid.
                BlossomUtil.sendToTs("adjustInitCallback", "YOURAPPTOKEN", adjustSessionSuccess.adid);
            }
        });

        // 初始化失败
        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onSessionTrackingFailed(AdjustSessionFailure adjustSessionFailure) {
                // A failure without a JSON response sends nothing. Otherwise it reports through
                // the same adjustInitCallback as a success.
                if (adjustSessionFailure == null || adjustSessionFailure.jsonResponse == null) {
                    return;
                }
                BlossomUtil.sendToTs("adjustInitCallback", "YOURAPPTOKEN", adjustSessionFailure.adid);
            }
        });

        // 监听Adjust 变化，获取到广告信息。
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                BlossomUtil.setAdjustAttrJson(adjustAttribution);
            }
        });

        // The listeners are set on the config before initSdk, since the SDK takes them from the
        // config passed here.
        Adjust.initSdk(config);

        // The read is asynchronous, so getAdid returns an empty string until setAdid runs.
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adid) {
                BlossomUtil.setAdid(adid);
            }
        });
    }

}
