/*
 * Tests GooglePay through the BlossomUtil bridge and its purchase listener. The client built at
 * launch cannot reach Play under Robolectric, so paying and consuming fail there.
 * onPurchasesUpdated is fed built results directly, and a Mockito BillingClient is put into
 * GooglePay's static client field so that product and purchase queries get fixed answers.
 * Purchases and ProductDetails are built from JSON text, as the billing library parses them.
 */
package com.zenvevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zenvevel.pay.GooglePay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {

    @Test
    public void theStoreHereAnswersUnpaid() throws Exception {
        TestApp.launch(true);
        BlossomUtil.startPay("gems_100");
        TestApp.await(() -> !TestApp.js("onPayFail").isEmpty());
        // The failure code from the client is passed to JS as it is.
        assertEquals(List.of("window.jsb_callbacks.onPayFail(-4);"), TestApp.js("onPayFail"));

        BlossomUtil.consumePay("token-1");
        // Consuming also fails against the unreachable store, and that failure is only logged.
        TestApp.await(() -> TestApp.logs("GooglePay").contains("consumeAsync fail"));
    }

    @Test
    public void onlyACompletedPurchaseIsReportedPaid() throws Exception {
        TestApp.launch(true);
        GooglePay pay = GooglePay.getInstance();
        // USER_CANCELED (1) is reported as onPayFail(1).
        pay.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        // OK with a null purchase list is reported as onPayFail(0).
        pay.onPurchasesUpdated(result(BillingResponseCode.OK), null);
        // OK with only a state-4 purchase sends no call at all, neither failure nor success.
        pay.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase(4)));
        assertEquals(List.of("window.jsb_callbacks.onPayFail(1);", "window.jsb_callbacks.onPayFail(0);"),
                TestApp.js("onPayFail"));
        assertTrue(TestApp.js("onPaySuccess").isEmpty());

        // The state-0 purchase counts as completed, and it alone gives one onPaySuccess with its
        // token, order id and product id.
        pay.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase(4), purchase(0)));
        assertEquals(List.of("window.jsb_callbacks.onPaySuccess('token-1', 'GPA.1', 'gems_100');"),
                TestApp.js("onPaySuccess"));
    }

    @Test
    public void productsGoToJsWithTheirPricesAndAnUnconsumedPurchaseIsPaid() throws Exception {
        TestApp.launch(true);
        // A store that has the product and an unconsumed purchase of it: a test double, in the tests only.
        BillingClient store = mock(BillingClient.class);
        // Each mock answers on the caller's thread, so the results can be checked right after the
        // bridge call with no await.
        doAnswer(call -> {
            call.getArgument(1, ProductDetailsResponseListener.class).onProductDetailsResponse(
                    result(BillingResponseCode.OK), List.of(product("gems_100", true), product("pass", false)));
            return null;
        }).when(store).queryProductDetailsAsync(any(QueryProductDetailsParams.class), any());
        doAnswer(call -> {
            call.getArgument(1, PurchasesResponseListener.class).onQueryPurchasesResponse(
                    result(BillingResponseCode.OK), List.of(purchase(0)));
            return null;
        }).when(store).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
        Field client = GooglePay.class.getDeclaredField("_billingClient");
        client.setAccessible(true);
        // The static client is replaced after launch, so every later query goes to the mock.
        client.set(null, store);

        // Of the two products only gems_100 has a one-time offer, and only it is sent. Its 4990000
        // micros divided by 1,000,000 give 4.99. The unconsumed state-0 purchase from the purchase
        // query is reported as paid.
        BlossomUtil.getPayProducts("[\"gems_100\",\"pass\"]");

        String sent = TestApp.js("getPayProducts").get(0);
        // The JS call wraps one JSON object; the text from the first '{' to the last '}' is that
        // object.
        JSONArray products = new JSONObject(sent.substring(sent.indexOf('{'), sent.lastIndexOf('}') + 1))
                .getJSONArray("products");
        assertEquals(1, products.length());
        JSONObject gems = products.getJSONObject(0);
        assertEquals("gems_100", gems.getString("sku"));
        assertEquals("4.99", gems.getString("priceRaw"));
        assertEquals(4.99, gems.getDouble("priceAsDecimal"), 0);
        assertEquals("USD", gems.getString("currency"));
        assertEquals(List.of("window.jsb_callbacks.onPaySuccess('token-1', 'GPA.1', 'gems_100');"),
                TestApp.js("onPaySuccess"));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static Purchase purchase(int state) throws Exception {
        // Purchase parses the JSON text; only purchaseState changes between calls.
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"gems_100\",\"purchaseToken\":\"token-1\","
                + "\"purchaseState\":" + state + ",\"acknowledged\":false}", "signature");
    }

    private static ProductDetails product(String id, boolean oneTimeOffer) throws Exception {
        String offer = oneTimeOffer ? ",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":4990000,"
                + "\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$4.99\"}" : "";
        // ProductDetails is built from JSON through its declared String constructor, opened with
        // setAccessible.
        Constructor<ProductDetails> json = ProductDetails.class.getDeclaredConstructor(String.class);
        json.setAccessible(true);
        return json.newInstance("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"Gems\",\"name\":\"Gems\","
                + "\"description\":\"100 gems\"" + offer + "}");
    }
}
