/*
 * Wraps the Google Play Billing client for one-time in-app products. It queries and reports
 * product details, launches purchases, reports completed or leftover unacknowledged purchases, and
 * consumes them by token. All state is static and set by init, which must run before any static
 * method; the context passed there must be an Activity for launchBillingFlow to work. Results are
 * never returned. They are pushed through BlossomUtil.sendToTs as "getPayProducts", "onPaySuccess"
 * or "onPayFail" events, and purchase outcomes arrive asynchronously in onPurchasesUpdated.
 */
package com.zenvevel.pay;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zenvevel.BlossomUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GooglePay implements PurchasesUpdatedListener {
    private static GooglePay mInstance;
    private static Context mActivity;

    private static String TAG = "GooglePay";

    private static BillingClient _billingClient;

    private static Gson mGson;

    /**
     * Creates the single instance on the first call and returns the same one afterwards.
     */
    public static GooglePay getInstance() {

        if (mInstance == null) {
            mInstance = new GooglePay();
        }
        return mInstance;
    }

    /**
     * Stores the context and a Gson instance and builds the billing client; calling it again
     * replaces all three.
     */
    public void init(Context activity) {
        mActivity = activity;
        mGson = new Gson();

        initGooglePay();
    }

    public Context getContext() {
        return mActivity;
    }

    private void initGooglePay() {
        // This instance is registered as the purchases listener, so the result of every launched
        // flow reaches onPurchasesUpdated.
        _billingClient = BillingClient.newBuilder(mActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // A disconnection is only logged and the setup result is not checked, so later calls rely
        // on the connection having come up.
        _billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service not connect.");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

            }
        });
    }

    //发起支付
    public static void startGooglePay(String productId) {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // Before starting a new flow, a purchase of the same product that is PURCHASED but not
        // acknowledged is reported as a success and no flow is launched. The caller can then
        // finish that purchase instead of buying again.
        _billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, list) -> {
            for (Purchase purchase : list) {
                JsonObject object = mGson.fromJson(purchase.getOriginalJson(), JsonObject.class);
                if(object.get("productId").getAsString().equals(productId) &&
                        purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED  && !purchase.isAcknowledged()){
                    onPaySuccess(purchase);
                    return;
                }
            }

            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());

            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            // Error code -4 is reported when no details come back or when none of them match
            // productId.
            _billingClient.queryProductDetailsAsync(params, (detailsResult, productDetailsList) -> {
                if (productDetailsList.isEmpty()) {
                    onPayFail(-4);
                    return;
                }

                boolean hasSku = false;
                // The loop does not break, so every matching detail launches a flow, and each
                // result comes back in onPurchasesUpdated.
                for (ProductDetails p : productDetailsList) {
                    if (!productId.equals(p.getProductId()))
                        continue;

                    hasSku = true;
                    Log.d(TAG, "get sku: " + p);

                    List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
                    productDetailsParams.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(p).build());

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParams)
                            .build();

                    // This cast requires that init was given an Activity.
                    _billingClient.launchBillingFlow((Activity) mActivity, billingFlowParams);
                }
                if (!hasSku) {
                    onPayFail(-4);
                }
            });
        });
    }

    //获取商品信息
    public static void getPayProducts(List<String> proList) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String p : proList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(p)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        // All requested ids go out as INAPP products in a single query.
        _billingClient.queryProductDetailsAsync(params, (BillingResult billingResult, List<ProductDetails> detailsList) -> {
            // An empty result sends nothing, so the caller gets no reply at all.
            if (detailsList.isEmpty())
                return;

            try {
                JsonArray productArr = new JsonArray();

                for (ProductDetails p : detailsList) {

                    JsonObject productJson = new JsonObject();

                    String productId = p.getProductId();
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = p.getOneTimePurchaseOfferDetails();
                    // Products without a one-time offer are left out of the list.
                    if (offerDetails == null) {
                        continue;
                    }
                    long price = offerDetails.getPriceAmountMicros();

                    // Shows at least two and at most six decimals. ENGLISH symbols keep the
                    // separator a dot, so priceRaw is a plain number string, unlike the localized
                    // "price".
                    DecimalFormat decimalFormat = new DecimalFormat("#.00####");
                    decimalFormat.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ENGLISH));

                    // Converts micros to currency units: 1990000 gives 1.99 and priceRaw "1.99",
                    // while 2500000 gives 2.5 and "2.50".
                    double priceDouble = (double) price/ 1000000;
                    String priceRaw = decimalFormat.format(priceDouble);

                    productJson.addProperty("sku", productId);
                    productJson.addProperty("title", p.getTitle());
                    productJson.addProperty("description", p.getDescription());
                    productJson.addProperty("priceAsDecimal", priceDouble);
                    productJson.addProperty("price", offerDetails.getFormattedPrice());
                    productJson.addProperty("priceRaw", priceRaw);
                    productJson.addProperty("currency", offerDetails.getPriceCurrencyCode());
                    productJson.addProperty("type", p.getProductType());

                    productArr.add(productJson);

                    //填充上次未消耗的订单
                    queryUnconsumedPurchases(productId);
                }

                JsonObject jsonObject = new JsonObject();
                jsonObject.add("products", productArr);

                // Sent once after the loop. The unconsumed-purchase checks started for each
                // product run asynchronously, so their onPaySuccess events may arrive before or
                // after this one.
                BlossomUtil.sendToTs("getPayProducts", jsonObject.toString());
            } catch (Exception e) {
                // Any exception is only printed, and no event is sent.
                e.printStackTrace();
            }
        });


    }

    /**
     * Uses the same match as startGooglePay, but only when the query returns OK, and it reports at
     * most the first matching purchase.
     */
    private static void queryUnconsumedPurchases(String productId) {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        _billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : list) {
                    JsonObject object = mGson.fromJson(purchase.getOriginalJson(), JsonObject.class);
                    if (object.get("productId").getAsString().equals(productId) &&
                            purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED  &&
                            !purchase.isAcknowledged()) {
                        Log.d(TAG, "unconsumed purchase: " + purchase);
                        onPaySuccess(purchase);
                        return;
                    }
                }
            }
        });
    }


    /**
     * Sends the token, order id and product id, in that order; the product id is read from the
     * purchase's original JSON.
     */
    private static void onPaySuccess(Purchase purchase) {
        BlossomUtil.sendToTs("onPaySuccess",
                purchase.getPurchaseToken(),
                purchase.getOrderId(),
                mGson.fromJson(purchase.getOriginalJson(),  JsonObject.class).get("productId").getAsString());
    }

    private static void onPayFail(int errorCode) {
        BlossomUtil.sendToTs("onPayFail", errorCode);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int response = billingResult.getResponseCode();
        // A non-OK code, such as a user cancellation, is forwarded as the failure code.
        if (response != BillingClient.BillingResponseCode.OK)
        {
            onPayFail(response);
            return;
        }

        // An OK result with a null list is reported as a failure that carries the OK code itself.
        if (list == null)
        {
            onPayFail(response);
            return;
        }

        // Purchases that are not yet PURCHASED, such as pending ones, are skipped, and only the
        // first completed purchase is reported.
        for (Purchase p : list) {
            if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                Log.d(TAG, "purchase not completed: " + p.getPurchaseState());
                continue;
            }
            onPaySuccess(p);
            break;
        }
    }

    /**
     * Consumes the purchase with this token. The outcome is only logged and is not sent back to
     * the caller.
     */
    public static void consumePay(String purchaseToken) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        _billingClient.consumeAsync(consumeParams, (BillingResult billingResult, String token) -> {
            String result = "fail";
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                result = "success";
            }
            Log.d(TAG, "consumeAsync " + result);
        });
    }
}
