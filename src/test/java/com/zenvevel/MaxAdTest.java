/*
 * Drives the game's rewarded-ad listener and MaxAdManager with a mocked MaxAd, and reads what
 * reached JS from the logged maxAdCallback scripts. Each script carries a step name and a JSON
 * argument, which arg checks and parses. The Adjust report is checked by recording the static call
 * instead of running it.
 */
package com.zenvevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.zenvevel.ad.AdType;
import com.zenvevel.ad.MaxAdManager;
import com.zenvevel.ad.MyRewardedAdListener;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

// AppLovin initialises once a process, so only the first test sees the load that the game starts.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class MaxAdTest {
    /**
     * Its callbacks change MaxAdManager's static fields (rewardedAdEcpm, higherEcpmAdType), which
     * the asserts read directly.
     */
    private final MyRewardedAdListener listener = new MyRewardedAdListener();

    @Test
    public void aRewardedAdIsLoadedAtTheStartAndMadeAnewAfterAFailedDisplay() throws Exception {
        TestApp.launch(true);
        // The first maxAdCallback the game sends on its own is expected to be a rewarded
        // AD_LOAD_FAILED with a non-empty reason.
        TestApp.await(() -> !TestApp.js("maxAdCallback").isEmpty());
        JSONObject failed = arg(TestApp.js("maxAdCallback").get(0), "AD_LOAD_FAILED");
        assertEquals(AdType.REWARDED.getValue(), failed.getInt("adType"));
        assertFalse(failed.getString("failedReason").isEmpty());

        // Counts AppLovin's "Created new MaxRewardedAd" log lines before the failed display, so
        // the rebuild below shows as exactly one more.
        int created = createdAds();
        listener.onAdDisplayFailed(ad(), mock(MaxError.class));
        arg(TestApp.js("maxAdCallback").get(1), "AD_DISPLAY_FAILED");
        // After a failed display no ad is ready, so showing fails, and the listener has already
        // built a new rewarded ad.
        assertFalse(MaxAdManager.showAd(AdType.REWARDED.getValue(), "shop"));
        assertEquals(created + 1, createdAds());
        // The rebuilt ad's load also fails, and that third callback carries the "shop" placement
        // passed to showAd.
        TestApp.await(() -> TestApp.js("maxAdCallback").size() == 3);
        assertEquals("shop", arg(TestApp.js("maxAdCallback").get(2), "AD_LOAD_FAILED").getString("placement"));
    }

    @Test
    public void eachStepOfAShownAdReachesJs() throws Exception {
        TestApp.launch(true);
        MaxAdManager.showAd(AdType.REWARDED.getValue(), "shop");
        MaxAd ad = ad();
        listener.onAdLoaded(ad);
        // Read right after loading: revenue 0.002 gives 2.0, which is revenue times 1000, an eCPM.
        // By the end of the test, after onAdHidden, it is back to 0.
        double loadedEcpm = MaxAdManager.rewardedAdEcpm;
        listener.onAdDisplayed(ad);
        listener.onUserRewarded(ad, null);
        listener.onAdHidden(ad);

        List<String> steps = TestApp.js("maxAdCallback");
        // Splitting on the single quote leaves the step name at index 1, for example AD_LOADED
        // from "window.jsb_callbacks.maxAdCallback('AD_LOADED', '{...}');".
        assertEquals(List.of("AD_LOADED", "AD_DISPLAYED", "AD_REWARD", "AD_CLOSED"),
                steps.stream().map(s -> s.split("'")[1]).collect(Collectors.toList()));
        JSONObject loaded = arg(steps.get(0), "AD_LOADED");
        assertEquals("unit-1", loaded.getString("adunit_id"));
        assertEquals("AppLovin", loaded.getString("network_name"));
        assertEquals(0.002, loaded.getDouble("revenue"), 0);
        assertEquals("shop", loaded.getString("placement"));
        assertEquals(2.0, loadedEcpm, 1e-9);
        assertEquals(AdType.REWARDED, MaxAdManager.higherEcpmAdType);
        assertEquals(0, MaxAdManager.rewardedAdEcpm, 0);
    }

    @Test
    public void revenueIsReportedToAdjust() throws Exception {
        TestApp.launch(true);
        // mockStatic stubs Adjust's static methods only inside this block, so trackAdRevenue is
        // recorded and not run. Closing the block restores them.
        try (MockedStatic<Adjust> adjust = mockStatic(Adjust.class)) {
            listener.onAdRevenuePaid(ad());
            // Passes only if trackAdRevenue got one revenue object whose source, amount, currency,
            // network, unit and placement all match the mocked ad below.
            adjust.verify(() -> Adjust.trackAdRevenue(argThat((AdjustAdRevenue revenue) ->
                    "applovin_max_sdk".equals(revenue.getSource()) && revenue.getRevenue() == 0.002
                            && "USD".equals(revenue.getCurrency()) && "AppLovin".equals(revenue.getAdRevenueNetwork())
                            && "unit-1".equals(revenue.getAdRevenueUnit()) && "shop".equals(revenue.getAdRevenuePlacement()))));
        }
    }

    /**
     * Every test uses these fixed values, so the expected "unit-1", "AppLovin", 0.002 and "shop"
     * trace back here.
     */
    private static MaxAd ad() {
        MaxAd ad = mock(MaxAd.class);
        when(ad.getFormat()).thenReturn(MaxAdFormat.REWARDED);
        when(ad.getAdUnitId()).thenReturn("unit-1");
        when(ad.getNetworkName()).thenReturn("AppLovin");
        when(ad.getRevenue()).thenReturn(0.002);
        when(ad.getPlacement()).thenReturn("shop");
        return ad;
    }

    private static int createdAds() {
        // Relies on Robolectric's ShadowLog capturing the SDK's own log output under its tag.
        return (int) TestApp.logs("AppLovinSdk").stream().filter(m -> m.contains("Created new MaxRewardedAd")).count();
    }

    /** The JSON handed to maxAdCallback with the given step. */
    private static JSONObject arg(String script, String step) throws Exception {
        // Asserts the script starts with this prefix, then cuts it and the trailing "');". For
        // example, "...maxAdCallback('AD_LOADED', '{"a":1}');" yields {"a":1}.
        String prefix = "window.jsb_callbacks.maxAdCallback('" + step + "', '";
        assertEquals(prefix, script.substring(0, prefix.length()));
        return new JSONObject(script.substring(prefix.length(), script.length() - "');".length()));
    }
}
