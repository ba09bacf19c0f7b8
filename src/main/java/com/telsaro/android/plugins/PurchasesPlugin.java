/*
 * Bridges the Play Billing Library to a web page. JavaScript calls connect first, then
 * loadProducts or loadSubscriptions, and then purchase, restore, consumePurchase or
 * loadSubscriptionsTokens. Each call answers through callJSCallback on the JsCallContext it was
 * given, while connection changes and restore requests go out as onNativeEvent events. Product
 * details fetched by the load calls are cached by product id, and later steps rely on that cache
 * to tell subscriptions from one-time products. A single pending purchase context, set by purchase
 * and taken by onPurchasesUpdated, routes the billing result back to its caller. Purchased items
 * are then consumed, or acknowledged when they are subscriptions or listed as non-consumable.
 */
package com.telsaro.android.plugins;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the client's PurchasesUpdatedListener in connect, so the outcome of every billing
 * flow launched by purchase arrives in onPurchasesUpdated rather than in purchase itself.
 */
public class PurchasesPlugin extends AndroidWebViewPlugin implements PurchasesUpdatedListener {
    private static final String TAG = "PurchasesPlugin";

    /**
     * Built once, lazily, on the UI thread in connect and then reused; it stays null until connect
     * runs. purchase, restore and loadSubscriptionsTokens check for null and readiness, while the
     * load, consume and subscription paths call it directly and so expect connect to have run.
     */
    private BillingClient client = null;
    /**
     * Context of the one purchase in flight, paired with purchaseProductId; both are set together
     * in setPurchaseContext and cleared together in takePurchaseContext, always under the object
     * lock.
     */
    private JsCallContext purchaseContext = null;
    private String purchaseProductId = null;
    /**
     * Product id to details, filled by every successful _loadProducts response and never cleared
     * here. purchase refuses ids missing from it, and isSubscription answers false for any id not
     * yet loaded.
     */
    private final Map<String, ProductDetails> productDetailsMap = new ConcurrentHashMap<>();
    /**
     * Order ids whose consume or acknowledge request has been sent. A key here makes
     * consumePurchase(Purchase) skip the order, makes restore skip it, and makes restore refuse to
     * run at all while the map is non-empty.
     */
    private final Map<String, Boolean> consumePurchaseProcessing = new ConcurrentHashMap<>();
    /**
     * Order ids whose consume returned OK during this plugin's life, so restore does not offer
     * them to the page again.
     */
    private final Map<String, Boolean> consumedPurchases = new ConcurrentHashMap<>();
    /**
     * Replaced wholesale whenever a load call supplies a non-empty nonConsumableProductIds string;
     * products in it are acknowledged instead of consumed.
     */
    private Set<String> nonConsumableProductIds = new HashSet<>();

    public PurchasesPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    /**
     * Reports its outcome only through WebViewPayments.updateConnected events with a connected
     * flag, never through the given context.
     */
    public void connect(final JsCallContext context, JSONObject data) throws JSONException {
        Log.d(TAG, "Connect method...");

        // Posting to the UI thread serializes concurrent connect calls, so only the first one
        // finds client null and builds it.
        activity.runOnUiThread(() -> {
            if (client == null) {
                client = BillingClient.newBuilder(activity)
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts().build())
                        .setListener(PurchasesPlugin.this).enableAutoServiceReconnection().build();
            }

            // When the client is already connected, connect repeats the connected event without
            // calling startConnection again.
            if (client.isReady()) {
                onNativeEvent("WebViewPayments.updateConnected", Utils.jsonOf("connected", true));
            } else {
                Log.d(TAG, "BillingClient: Start connection...");
                client.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        final int code = billingResult.getResponseCode();
                        final String debugMessage = billingResult.getDebugMessage();
                        Log.d(TAG, "onBillingSetupFinished: code=" + code + "; message=" + debugMessage);
                        if (code == BillingClient.BillingResponseCode.OK) {
                            onNativeEvent("WebViewPayments.updateConnected", Utils.jsonOf("connected", true));
                        } else {
                            onNativeEvent("WebViewPayments.updateConnected", Utils.jsonOf("connected", false));
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.d(TAG, "onBillingServiceDisconected");
                        onNativeEvent("WebViewPayments.updateConnected", Utils.jsonOf("connected", false));
                    }
                });
            }
        });
    }

    /**
     * Any failure, such as a JSONException when productIds is missing, goes only to the crash
     * reporter, and the context then receives no callback.
     */
    public void loadProducts(final JsCallContext context, JSONObject data) {
        try {
            _loadProducts(context, BillingClient.ProductType.INAPP, data);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } 
    }

    public void loadSubscriptions(final JsCallContext context, JSONObject data) {
        try {
            _loadProducts(context, BillingClient.ProductType.SUBS, data);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } 
    }

    /**
     * Queries details for the requested ids plus any non-consumable ids, all under the one
     * productType. The result is cached in productDetailsMap and returned to the page as a
     * products array.
     */
    private void _loadProducts(final JsCallContext context, final String productType, final JSONObject data) throws JSONException {
        Log.d(TAG, "_loadProducts - " + productType);

        String productIdList = data.getString("productIds");
        // Splits a comma list, for example "gold,silver" into two ids. The list is copied into an
        // ArrayList because Arrays.asList gives a fixed-size list and addAll below must grow it.
        List<String> productIds = new ArrayList<>(Arrays.asList(productIdList.split(",")));

        // optString turns a missing key into an empty string, so getString below runs only when
        // the key is present and non-empty. The parsed set replaces the field and is also queried
        // with the current productType.
        if (!TextUtils.isEmpty(data.optString("nonConsumableProductIds"))) {
            String nonConsumableIdList = data.getString("nonConsumableProductIds");
            nonConsumableProductIds = new HashSet<>(Arrays.asList(nonConsumableIdList.split(",")));
            productIds.addAll(nonConsumableProductIds);
        }

        if (productIds.isEmpty()) {
            callJSCallback(context, CODE_FAILED);
            return;
        }

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : productIds) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(productType)
                            .build());
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        client.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                         @NonNull QueryProductDetailsResult productDetailsResult) {
                        Log.d(TAG, "queryProductDetailsAsync " + productType + "response code = " + billingResult.getResponseCode() + "; message = " + billingResult.getDebugMessage());
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            final String error = getDescriptionOfError(billingResult);
                            final String debugMessage = billingResult.getDebugMessage();
                            Log.d(TAG, "loadProducts failure - " + error + " - " + debugMessage);
                            callJSCallback(context, CODE_FAILED);
                            return;
                        }
                        List<ProductDetails> productList = productDetailsResult.getProductDetailsList();

                        // Cached before the reply so that a purchase started from the page's
                        // products list can find its details.
                        for (ProductDetails details : productList) {
                            productDetailsMap.put(details.getProductId(), details);
                        }
                        // Ids the store could not return are only logged; they are simply absent
                        // from the products array sent back.
                        for (UnfetchedProduct unfetchedProduct : productDetailsResult.getUnfetchedProductList()) {
                            Log.d(TAG, "unfetched = " + unfetchedProduct);
                        }

                        JSONArray array = new JSONArray();
                        for (ProductDetails pd : productList) {
                            JSONObject json = convertProductDetailsToJson(pd);
                            array.put(json);
                            Log.d(TAG, "details = " + pd);
                        }
                        Log.d(TAG, "loadProductsSuccess - " + billingResult.getResponseCode() + " - " + productType);
                        callJSCallback(context, CODE_SUCCEED, Utils.jsonOf("products", array));
                    }
                }
        );

        // Starts acknowledging owned but unacknowledged subscriptions as soon as the subscription
        // query is sent; it does not wait for the details response.
        if (TextUtils.equals(BillingClient.ProductType.SUBS, productType)) {
            consumeSubscriptions();
        }
    }

    /**
     * Lists the purchase token, first product id and package name of each subscription purchase
     * the store currently reports, with no filter on purchase state.
     */
    public void loadSubscriptionsTokens(final JsCallContext context) throws JSONException {
        Log.d(TAG, "loadSubscriptionsTokens start");

        if (client == null || !client.isReady()) {
            Log.e(TAG, "loadSubscriptionsTokens - client is null or not read");
            callJSCallback(context, CODE_FAILED);
            return;
        }

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        client.queryPurchasesAsync(queryPurchasesParams,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                            final String error = getDescriptionOfError(billingResult);
                            Log.d(TAG, "onQueryPurchasesResponse error - " + error);
                            callJSCallback(context, CODE_FAILED);
                            return;
                        }

                        Log.d(TAG, "loadSubscriptionsTokens length " + list.size());

                        try {
                            JSONArray jsonArray = new JSONArray();
                            for (Purchase p : list) {
                                Log.d(TAG, "loadSubscriptionsTokens purchase " + p.getOriginalJson());
                                String productId = getProductId(p);
                                // Purchases with no product id are left out, so the array can be
                                // shorter than the list.
                                if (TextUtils.isEmpty(productId)) {
                                    continue;
                                }
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("purchaseToken", p.getPurchaseToken());
                                jsonObject.put("productId", productId);
                                jsonObject.put("packageName", p.getPackageName());
                                jsonArray.put(jsonObject);
                            }
                            callJSCallback(context, CODE_SUCCEED, Utils.jsonOf("purchases", jsonArray));
                        } catch (JSONException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                }
        );
    }

    /**
     * Uses only the first product of a purchase, so a purchase of ["a","b"] yields "a"; returns
     * null when the product list is empty.
     */
    @Nullable
    private String getProductId(Purchase purchase) {
        List<String> ids = purchase.getProducts();
        Log.d(TAG, "getProductId - " + ids.toString());
        if (!ids.isEmpty()) {
            return ids.get(0);
        }
        return null;
    }

    /**
     * Only one purchase can wait for a result. A newer call first passes the older context to
     * failSuperseded, then takes its place.
     */
    private synchronized void setPurchaseContext(final String productId, final JsCallContext context) {
        failSuperseded(purchaseContext);
        purchaseContext = context;
        purchaseProductId = productId;
    }

    /**
     * Clears both fields whatever product is pending, so a context can be taken only once and
     * later results find nothing to answer.
     */
    private synchronized JsCallContext takePurchaseContext() {
        JsCallContext result = purchaseContext;
        purchaseContext = null;
        purchaseProductId = null;
        return result;
    }

    /**
     * Takes the context only when productId matches the pending product, so a result for another
     * product leaves the pending caller untouched.
     */
    private synchronized JsCallContext takePurchaseContext(final String productId) {
        return productId.equals(purchaseProductId) ? takePurchaseContext() : null;
    }

    /**
     * Tries each product of a multi-product purchase in order and stops at the first that matches
     * the pending product.
     */
    private JsCallContext takePurchaseContext(final Purchase purchase) {
        for (String id : purchase.getProducts()) {
            JsCallContext context = takePurchaseContext(id);
            if (context != null) {
                return context;
            }
        }
        return null;
    }

    /**
     * True while some purchase is still waiting for its onPurchasesUpdated result.
     */
    private boolean isPurchasing() {
        return purchaseContext != null;
    }

    /**
     * The take methods return null when no caller is waiting, so results with no owner are dropped
     * here.
     */
    private void callPurchaseResultCallback(JsCallContext context, int code, Object data) {
        if (context != null) {
            callJSCallback(context, code, data);
        }
    }

    /**
     * Launches the store's purchase screen for a previously loaded product. The final result comes
     * later through onPurchasesUpdated, except when the launch itself fails.
     */
    public void purchase(final JsCallContext context, JSONObject data) throws JSONException {
        if (client == null || !client.isReady()) {
            Log.e(TAG, "client is null or not ready");
            callJSCallback(context, CODE_FAILED, Utils.jsonOf("error", "not_connected"));
            return;
        }

        final String productId = data.getString("productId");

        ProductDetails details = productDetailsMap.get(productId);
        if (details == null) {
            Log.e(TAG, "cant find product details:" + productId);
            callJSCallback(context, CODE_FAILED, Utils.jsonOf("error", "no_product_details"));
            return;
        }

        // Registered before launching, because onPurchasesUpdated may run as soon as the flow
        // completes and must be able to find the caller.
        setPurchaseContext(productId, context);

        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details);
        // Subscriptions need an offer token and use the first offer; one-time products are
        // launched without one.
        if (isSubscription(productId)) {
            builder.setOfferToken(getFirstOfferToken(details));
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(new ArrayList<>(Arrays.asList(builder.build()))).build();
        BillingResult result = client.launchBillingFlow(activity, billingFlowParams);

        Log.d(TAG, "launchBillingFlow result code:" + result.getResponseCode() + "; message=" + result.getDebugMessage());

        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "purchase error - " + getDescriptionOfError(result));

            // A failed launch never reaches onPurchasesUpdated, so the context is taken back here
            // by product id and failed with the response code and message.
            callPurchaseResultCallback(takePurchaseContext(productId), CODE_FAILED, Utils.jsonOf("error", result.getResponseCode(), "message", result.getDebugMessage()));
        }

        // This code already failed the caller above. An owned subscription then gets acknowledged,
        // while an owned one-time product asks the page to run restore.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (isSubscription(productId)) {
                consumeSubscriptions();
            } else {
                onNativeEvent("WebViewPayments.requestRestore");
            }
        }
    }

    /**
     * Sends the page at most one restorable one-time purchase per call. The page can call again to
     * get the next one.
     */
    public synchronized void restore(final JsCallContext context) throws JSONException {
        Log.d(TAG, "restore start");

        if (client == null || !client.isReady()) {
            Log.d(TAG, "restore error - client is null or not ready");
            callJSCallback(context, CODE_FAILED);
            return;
        }

        // Refused while any consume or acknowledge is recorded, so the page is not offered a
        // purchase that may be mid-consume.
        if (!consumePurchaseProcessing.isEmpty()) {
            Log.d(TAG, "restore error - consume now");
            callJSCallback(context, CODE_FAILED);
            return;
        }

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        client.queryPurchasesAsync(queryPurchasesParams,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> list) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "restore error - get purchases list error " + getDescriptionOfError(result));
                            callJSCallback(context, CODE_FAILED);
                            return;
                        }

                        Log.d(TAG, "restore purchases list length - " + list.size());

                        for (Purchase purchase : list) {
                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                Log.d(TAG, "restore " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
                                continue;
                            }
                            String productId = getProductId(purchase);
                            if (TextUtils.isEmpty(productId)) {
                                continue;
                            }
                            boolean processingConsume = consumePurchaseProcessing.containsKey(purchase.getOrderId());
                            boolean consumed = consumedPurchases.containsKey(purchase.getOrderId());
                            // Skips subscriptions (as far as productDetailsMap knows them) and
                            // orders already being consumed or consumed. For example, an order
                            // consumed successfully earlier is never restored twice.
                            if (isSubscription(productId) || processingConsume || consumed) {
                                continue;
                            }
                            if (TextUtils.isEmpty(purchase.getPurchaseToken())) {
                                continue;
                            }
                            JSONObject json = convertPurchaseToJson(purchase);
                            Log.d(TAG, "restore result - '" + json + "'");
                            // Returns on the first match. With two restorable purchases, the first
                            // in the store's list is sent and the second waits for the next call.
                            callJSCallback(context, CODE_SUCCEED, Utils.jsonOf("purchase", json));
                            return;
                        }

                        Log.d(TAG, "restore nothing to restore");
                        // Reached both when the list is empty and when every purchase was filtered
                        // out.
                        callJSCallback(context, CODE_FAILED);
                    }
                }
        );
    }

    /**
     * Depends on the product having been loaded through loadSubscriptions; an unknown or null id
     * counts as not a subscription.
     */
    private boolean isSubscription(String productId) {
        ProductDetails productDetails = productDetailsMap.get(productId);
        return productDetails != null && BillingClient.ProductType.SUBS.equals(productDetails.getProductType());
    }

    /**
     * Turns response codes into short text for logs only. OK maps to an empty string, and any code
     * not listed becomes "error code " followed by the number.
     */
    private String getDescriptionOfError(@NonNull BillingResult billingResult) {
        int code = billingResult.getResponseCode();
        switch (code) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "service timeout";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "feature not support";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "service disconnected";
            case BillingClient.BillingResponseCode.OK:
                return "";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "user canceled";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "service unavailable";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "billing unavailable";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "item unavailable";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "developer error";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "item already owned";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "item not owned";
            default:
                return "error code " + code;
        }
    }

    /**
     * Decides who receives a billing result: cancel and error results go to whatever purchase is
     * pending, while successful results go only to a caller whose product matches a purchase in
     * the list.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        int code = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated:" + code + "; message=" + billingResult.getDebugMessage());

        if (list != null) {
            for (Purchase p : list) {
                Log.d(TAG, "onPurchasesUpdated purchase - " + p.getOrderId() + " purchaseState - " + p.getPurchaseState());
            }
        }

        if (BillingClient.BillingResponseCode.USER_CANCELED == code) {
            Log.d(TAG, "User canceled the purchase");
            // A cancel carries no purchase to match, so the pending context is taken regardless of
            // product.
            callPurchaseResultCallback(takePurchaseContext(), CODE_CANCELLED, null);
            return;
        }

        if (code != BillingClient.BillingResponseCode.OK) {
            final String error = getDescriptionOfError(billingResult);
            Log.d(TAG, "onPurchasesUpdated error - " + error);

            callPurchaseResultCallback(takePurchaseContext(), CODE_FAILED, Utils.jsonOf("error", billingResult.getResponseCode(), "message", billingResult.getDebugMessage()));

            // The caller has already been failed; the page is also asked to restore so the owned
            // item can be delivered.
            if (BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED == code) {
                onNativeEvent("WebViewPayments.requestRestore");
            }

            return;
        }

        if (list == null) {
            Log.d(TAG, "onPurchasesUpdated null purchases");
            callPurchaseResultCallback(takePurchaseContext(), CODE_FAILED, Utils.jsonOf("error", "no_purchases"));
            return;
        }

        // First pass: a completed purchase matching the pending product wins and ends handling,
        // even if other purchases are in the list.
        for (final Purchase p : list) {
            Log.d(TAG, "onPurchasesUpdated - " + p.getOrderId() + " purchaseState - " + p.getPurchaseState());
            if (Purchase.PurchaseState.PURCHASED != p.getPurchaseState()) {
                continue;
            }

            JsCallContext context = takePurchaseContext(p);
            if (context == null) {
                continue;
            }

            JSONObject json = convertPurchaseToJson(p);
            callPurchaseResultCallback(context, CODE_SUCCEED, Utils.jsonOf("purchase", json));
            Log.d(TAG, "onPurchasesUpdated Success " + json);
            return;
        }
        
        // Second pass: runs only when no completed purchase matched. A pending or otherwise
        // unfinished purchase of the waiting product reports CODE_PENDING with its JSON.
        for (Purchase p : list) {
            if (Purchase.PurchaseState.PURCHASED != p.getPurchaseState()) {
                JsCallContext context = takePurchaseContext(p);
                if (context != null) {
                    Log.d(TAG, "onPurchasesUpdated pending - " + p.getOrderId() + " purchaseState - " + p.getPurchaseState());
                    callPurchaseResultCallback(context, CODE_PENDING, Utils.jsonOf("purchase", convertPurchaseToJson(p)));
                    return;
                }
            }
        }

        // Third pass: with no caller waiting, for example a purchase completed after the app
        // restarted or one finished outside the app, a completed one-time purchase triggers at
        // most one restore request. While a caller still waits for a different product, nothing is
        // sent.
        if (!isPurchasing()) {
            for (Purchase p : list) {
                if (Purchase.PurchaseState.PURCHASED != p.getPurchaseState()) {
                    continue;
                }
                if (isSubscription(getProductId(p))) {
                    continue;
                }
                Log.d(TAG, "found purchased - " + p.getOrderId() + ", start restore");
                onNativeEvent("WebViewPayments.requestRestore");
                break;
            }
        }
    }

    /**
     * Starts from the product's detail fields when they are cached, otherwise from an empty
     * object, then adds orderId, purchaseState and the parsed receipt.
     */
    private JSONObject convertPurchaseToJson(Purchase purchase) {
        String productId = getProductId(purchase);
        ProductDetails productDetails = productDetailsMap.get(productId);
        JSONObject json;
        if (productDetails != null) {
            json = convertProductDetailsToJson(productDetails);
        } else {
            json = new JSONObject();
        }

        try {
            json.put("orderId", purchase.getOrderId());
            json.put("purchaseState", purchase.getPurchaseState());
            // Stored as a nested object, not a string. If parsing fails, the object is still
            // returned with whatever fields were already set.
            json.put("receipt", new JSONObject(purchase.getOriginalJson()));
        } catch (JSONException e) {
            Log.e(TAG, "convertPurchaseToJson " + purchase.getOrderId() + " error", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return json;
    }

    /**
     * Builds the title, description, id and price fields; prices appear only when the product has
     * a one-time offer or a subscription pricing phase.
     */
    private JSONObject convertProductDetailsToJson(ProductDetails productDetails) {
        JSONObject json = new JSONObject();
        try {
            json.put("title", productDetails.getTitle());
            json.put("description", productDetails.getDescription());
            json.put("productId", productDetails.getProductId());
            ProductDetails.OneTimePurchaseOfferDetails details = productDetails.getOneTimePurchaseOfferDetails();
            if (details != null) {
                json.put("price", details.getFormattedPrice());
                json.put("price_amount_micros", details.getPriceAmountMicros());
                json.put("price_currency_code", details.getPriceCurrencyCode());
            }
            // A subscription pricing phase, when present, overrides the one-time price
            ProductDetails.PricingPhase pricingPhase = getLastPricingPhase(productDetails);
            if (pricingPhase != null) {
                json.put("price", pricingPhase.getFormattedPrice());
                json.put("price_amount_micros", pricingPhase.getPriceAmountMicros());
                json.put("price_currency_code", pricingPhase.getPriceCurrencyCode());
            }
        } catch (JSONException e) {
            Log.e(TAG, "convertProductDetailsToJson " + productDetails.getName() + " error", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return json;
    }

    /**
     * Takes the last offer and its last pricing phase. For offers [A, B] where B has phases
     * [trial, recurring], it returns B's recurring phase. Returns null for one-time products or
     * empty phase lists.
     */
    private ProductDetails.PricingPhase getLastPricingPhase(ProductDetails productDetails) {
        ProductDetails.SubscriptionOfferDetails selectedOfferDetails = null;
        List<ProductDetails.SubscriptionOfferDetails> listOfSubscriptionOfferDetails =
                productDetails != null ? productDetails.getSubscriptionOfferDetails() : null;
        if (listOfSubscriptionOfferDetails != null && !listOfSubscriptionOfferDetails.isEmpty()) {
            selectedOfferDetails =
                    listOfSubscriptionOfferDetails.get(listOfSubscriptionOfferDetails.size() - 1);
            ProductDetails.PricingPhases pricingPhases = selectedOfferDetails.getPricingPhases();
            List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
            if (!pricingPhaseList.isEmpty()) {
                return pricingPhaseList.get(pricingPhaseList.size() - 1);
            }
        }
        return null;
    }

    /**
     * Returns an empty string when there are no subscription offers, which is always the case for
     * one-time products.
     */
    private String getFirstOfferToken(ProductDetails productDetails) {
        List<ProductDetails.SubscriptionOfferDetails> listOfSubscriptionOfferDetails =
                productDetails != null ? productDetails.getSubscriptionOfferDetails() : null;
        if (listOfSubscriptionOfferDetails != null && !listOfSubscriptionOfferDetails.isEmpty()) {
            return listOfSubscriptionOfferDetails.get(0).getOfferToken();
        }
        return "";
    }

    /**
     * Queries all subscription purchases and passes each completed, unacknowledged one to
     * consumePurchase(Purchase), which acknowledges rather than consumes subscriptions.
     */
    private synchronized void consumeSubscriptions() {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build();

        client.queryPurchasesAsync(queryPurchasesParams,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                            Log.d(TAG, "consumeSubscriptions error - " + getDescriptionOfError(billingResult));
                            return;
                        }

                        Log.d(TAG, "consumeSubscriptions " + list.size());
                        for (Purchase p : list) {
                            if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                continue;
                            }
                            if (p.isAcknowledged()) {
                                continue;
                            }
                            consumePurchase(p);
                        }
                    }
                }
        );
    }

    /**
     * Page-facing consume. For a known subscription it starts acknowledgement and reports success
     * at once. Otherwise it looks up the order among one-time purchases.
     */
    public void consumePurchase(final JsCallContext context, JSONObject json) throws JSONException {
        final String orderId = json.getString("orderId");
        final String productId = json.optString("productId");
        Log.d(TAG, "consumePurchase - " + orderId + " - " + productId);

        // Success here only means acknowledgement was started; its outcome is not awaited.
        if (isSubscription(productId)) {
            consumeSubscriptions();
            callJSCallback(context, CODE_SUCCEED);
            return;
        }

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        client.queryPurchasesAsync(queryPurchasesParams,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "consumePurchase - get purchases list error " + getDescriptionOfError(billingResult));
                            callJSCallback(context, CODE_FAILED);
                            return;
                        }

                        Log.d(TAG, "consumePurchase purchases list length - " + list.size());

                        boolean has = false;
                        // Every purchase with the given order id is handed on, and skipped ones
                        // still count as found.
                        for (Purchase p : list) {
                            if (TextUtils.equals(p.getOrderId(), orderId)) {
                                has = true;
                                consumePurchase(p);
                            }
                        }

                        if (!has) {
                            Log.d(TAG, "consumePurchase - purchase nil for " + orderId);
                        }

                        // Success means the order was found and handed on, not that the
                        // asynchronous consume finished; for example, an order id absent from the
                        // list yields CODE_FAILED.
                        callJSCallback(context, has ? CODE_SUCCEED : CODE_FAILED);
                    }
                }
        );
    }

    /**
     * Synchronized with the lock used by restore and consumeSubscriptions, so checking and marking
     * an order in consumePurchaseProcessing happen together and a repeated call for the same order
     * does nothing.
     */
    private synchronized void consumePurchase(final Purchase purchase) {
        String productId = getProductId(purchase);
        final String purchaseToken = purchase.getPurchaseToken();
        final String orderId = purchase.getOrderId();

        if (TextUtils.isEmpty(productId) ||
                TextUtils.isEmpty(purchaseToken) ||
                consumePurchaseProcessing.containsKey(orderId) ||
                purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        // Subscriptions and listed non-consumables are acknowledged so they stay owned; already
        // acknowledged ones need no request.
        if (isSubscription(productId) || nonConsumableProductIds.contains(productId)) {
            Log.d(TAG, "consumePurchase state - " + purchase.getPurchaseState() + " isAcknowledged - " + purchase.isAcknowledged());
            if (!purchase.isAcknowledged()) {
                consumePurchaseProcessing.put(orderId, true);
                Log.d(TAG, "to consume subscription " + orderId);
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                client.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                // The response code is only logged; the order's entry is set to
                                // false rather than removed, unlike the consume path.
                                consumePurchaseProcessing.put(orderId, false);
                                Log.d(TAG, "acknowledge response code:" + billingResult.getResponseCode() + ";message=" + billingResult.getDebugMessage());
                            }
                        });
            }
            return;
        }

        // Marked before the async call so a second call for the same order, from restore or
        // consumeSubscriptions, is ignored.
        consumePurchaseProcessing.put(orderId, true);
        Log.d(TAG, "consumePurchase to consume product " + orderId);

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        client.consumeAsync(
                consumeParams,
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                        // Removed whatever the outcome, so a failed consume can be tried again;
                        // only an OK result records the order as consumed.
                        consumePurchaseProcessing.remove(orderId);
                        Log.d(TAG, "consume product " + orderId + " response code:" + billingResult.getResponseCode() + ";message=" + billingResult.getDebugMessage());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            consumedPurchases.put(orderId, true);
                        }
                    }
                }
        );
    }
}
