/*
 * Receives rewarded-ad load, display, close, reward and revenue callbacks from AppLovin MAX. It
 * updates shared static state in MaxAdManager and forwards each event as a JSON string through
 * BlossomUtil.sendToTs on the "maxAdCallback" channel. Load callbacks clear the rewarded loading
 * flag and record or reset the rewarded eCPM, which is compared with the interstitial eCPM to pick
 * the preferred ad type. Display, display-failure and close events are tagged with
 * MaxAdManager.curAdType and newAdType, so those must be set before an ad is shown.
 */
package com.zenvevel.ad;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.zenvevel.BlossomUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MyRewardedAdListener implements MaxRewardedAdListener, MaxAdRevenueListener {

    /**
     * Builds the shared event payload. The placement is looked up by turning adType back into an
     * AdType, and a JSONException is rethrown unchecked instead of sending a partial payload.
     */
    private String createAdParamJson(MaxAd ad, int adType, int newAdType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adType", adType);
            jsonObject.put("newAdType", newAdType);
            jsonObject.put("adunit_format", ad.getFormat().getLabel());
            jsonObject.put("adunit_id", ad.getAdUnitId());
            jsonObject.put("network_name", ad.getNetworkName());
            jsonObject.put("revenue", ad.getRevenue());
            jsonObject.put("placement", MaxAdManager.adPlacementMap.get(AdType.fromInt(adType)));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return jsonObject.toString();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        MaxAdManager.isAdLoadingMap.put(AdType.REWARDED, false);

        System.out.println("激励广告eCPM：" + ad.getRevenue() * 1000);
        // Revenue is per impression, so multiplying by 1000 gives eCPM; a revenue of 0.002 gives
        // 2.0.
        MaxAdManager.rewardedAdEcpm = ad.getRevenue() * 1000;
        // Interstitial is preferred only when its eCPM is more than 10% higher. With rewarded at
        // 2.0, interstitial needs more than 2.2, and a tie goes to rewarded.
        MaxAdManager.higherEcpmAdType = MaxAdManager.interAdEcpm > 1.1 * MaxAdManager.rewardedAdEcpm
                ? AdType.INTERSTITIAL : AdType.REWARDED;
        BlossomUtil.sendToTs("maxAdCallback", "AD_LOADED",
                createAdParamJson(ad, AdType.REWARDED.getValue(), AdType.REWARDED.getValue()));

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        MaxAdManager.isAdLoadingMap.put(AdType.REWARDED, false);
        // Reset to 0 here, as on display failure and close, so rewardedAdEcpm is nonzero only
        // while a loaded rewarded ad is waiting to be shown.
        MaxAdManager.rewardedAdEcpm = 0;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adType", AdType.REWARDED.getValue());
            jsonObject.put("failedReason", error.getMessage());
            jsonObject.put("placement", MaxAdManager.adPlacementMap.get(AdType.REWARDED));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        BlossomUtil.sendToTs("maxAdCallback", "AD_LOAD_FAILED", jsonObject.toString());

    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        String adParam = createAdParamJson(ad, MaxAdManager.curAdType.getValue(), MaxAdManager.newAdType.getValue());
        System.out.println("onAdDisplayed "+adParam);
        BlossomUtil.sendToTs("maxAdCallback", "AD_DISPLAYED",adParam);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        MaxAdManager.rewardedAdEcpm = 0;

        BlossomUtil.sendToTs("maxAdCallback", "AD_DISPLAY_FAILED",
                createAdParamJson(ad, MaxAdManager.curAdType.getValue(), MaxAdManager.newAdType.getValue()));
        // The failed ad is destroyed only after the failure event has been sent.
        MaxAdManager.destroyAd(AdType.REWARDED.getValue());
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        MaxAdManager.rewardedAdEcpm = 0;
        BlossomUtil.sendToTs("maxAdCallback", "AD_CLOSED",
                createAdParamJson(ad, MaxAdManager.curAdType.getValue(), MaxAdManager.newAdType.getValue()));
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {

        // Both type fields are fixed to REWARDED here, unlike display and close events, which use
        // the current types from MaxAdManager.
        BlossomUtil.sendToTs("maxAdCallback", "AD_REWARD",
                createAdParamJson(ad, AdType.REWARDED.getValue(), AdType.REWARDED.getValue()));
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        MaxAdManager.onAdRevenuePaid(ad);
    }
}
