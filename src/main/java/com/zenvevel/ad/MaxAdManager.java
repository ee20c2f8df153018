/*
 * Shows AppLovin MAX rewarded ads when JS asks for them. init keeps the activity and starts the
 * SDK with the key from the app's resources, and only the SDK's answer triggers the first
 * loadRewardedAd. That call builds the single MaxRewardedAd lazily and starts a load. showAd
 * records the asked type and placement and shows the ad if it is ready, or else asks for a load
 * and returns false. All state is static and shared, so init must run before any load or show,
 * which both use the stored activity.
 */
package com.zenvevel.ad;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.zenvevel.match.flower.sort.game.R;

import java.util.HashMap;
import java.util.Map;

/**
 * AppLovin MAX rewarded ads for the JS side. MyRewardedAdListener reports each step to JS as
 * maxAdCallback and keeps the state below up to date. There is no interstitial ad: interAdEcpm
 * stays 0, so the rewarded ad always has the higher eCPM.
 */
public class MaxAdManager {
    // Placeholder: the app's MAX rewarded ad unit id goes here.
    private static final String REWARDED_AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";

    public static Map<AdType, String> adPlacementMap = new HashMap<>();
    public static Map<AdType, Boolean> isAdLoadingMap = new HashMap<>();
    public static double rewardedAdEcpm;
    public static double interAdEcpm;
    public static AdType higherEcpmAdType = AdType.REWARDED;
    public static AdType curAdType = AdType.REWARDED;
    public static AdType newAdType = AdType.REWARDED;

    private static final MyRewardedAdListener rewardedAdListener = new MyRewardedAdListener();
    private static Activity mActivity;
    private static MaxRewardedAd rewardedAd;

    /* 初始化AppLovin, 然后加载激励广告 */
    public static void init(Activity activity) {
        mActivity = activity;
        AppLovinSdkInitializationConfiguration config = AppLovinSdkInitializationConfiguration
                .builder(activity.getString(R.string.applovin_key), activity)
                .setMediationProvider(AppLovinMediationProvider.MAX)
                .build();
        AppLovinSdk.getInstance(activity).initialize(config, sdkConfiguration -> loadRewardedAd());
    }

    /* 加载激励广告: 同时只加载一个 */
    public static void loadRewardedAd() {
        // An absent entry reads as null, and Boolean.TRUE.equals treats that as not loading, so
        // the very first call goes ahead.
        if (Boolean.TRUE.equals(isAdLoadingMap.get(AdType.REWARDED))) return;
        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(REWARDED_AD_UNIT_ID, mActivity);
            rewardedAd.setListener(rewardedAdListener);
            rewardedAd.setRevenueListener(rewardedAdListener);
        }
        // The flag is set before loadAd, so a second call made during the load returns early;
        // nothing in this method ever clears it.
        isAdLoadingMap.put(AdType.REWARDED, true);
        rewardedAd.loadAd();
    }

    /* 展示广告: 没有准备好的广告时返回false并重新加载 */
    public static boolean showAd(int adType, String placement) {
        // fromInt throws IllegalArgumentException for any value but 0 or 1, before any state has
        // changed.
        curAdType = AdType.fromInt(adType);
        newAdType = higherEcpmAdType;
        adPlacementMap.put(curAdType, placement);
        // Only the rewarded ad exists, so it is shown whatever type was asked: adType 0
        // (INTERSTITIAL) also shows it when it is ready.
        if (rewardedAd != null && rewardedAd.isReady()) {
            rewardedAd.showAd(placement, mActivity);
            return true;
        }
        loadRewardedAd();
        return false;
    }

    /* 销毁广告: 下次加载时重新创建 */
    public static void destroyAd(int adType) {
        // An interstitial request does nothing here; once the rewarded ad is set to null,
        // loadRewardedAd builds and wires a new instance.
        if (AdType.fromInt(adType) == AdType.REWARDED && rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
    }

    /* 广告收益上报Adjust */
    public static void onAdRevenuePaid(MaxAd ad) {
        AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_max_sdk");
        adRevenue.setRevenue(ad.getRevenue(), "USD");
        adRevenue.setAdRevenueNetwork(ad.getNetworkName());
        adRevenue.setAdRevenueUnit(ad.getAdUnitId());
        adRevenue.setAdRevenuePlacement(ad.getPlacement());
        Adjust.trackAdRevenue(adRevenue);
    }
}
