/*
 * Connects the Play Billing client to script running in a WebView: the page calls the methods
 * marked @JavascriptInterface, and results go back as script calls sent through postJavascript.
 * The constructor loads the product catalog and signing key from config. init connects the client,
 * refresh fills skuDetailsMap, and purchase needs both before it launches a billing flow whose
 * outcome arrives in onPurchasesUpdated. Verified purchases go to consumePurchase, which consumes
 * in-app items or acknowledges subscriptions and tracks order ids in two shared maps. compensate
 * and getSubscriptionsTokens read owned purchases so the page can pick up items it has not yet
 * handled.
 */
package com.telsaro.purchases;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the billing client's purchase listener, so the result of every launched billing flow
 * comes back through onPurchasesUpdated on this object.
 */
public class PurchasesPlugin extends AndroidWebViewPlugin implements PurchasesUpdatedListener {

    static final String TAG = "PurchasesPlugin";

    /**
     * Created lazily by init on the UI thread and null until then; purchase, compensate and
     * getSubscriptionsTokens check it, along with isReady, before using it.
     */
    private BillingClient client = null;
    /**
     * Holds the text of the last setup or disconnect failure and is cleared on a successful setup;
     * purchase and getSubscriptionsTokens add it to their "not ready" error messages.
     */
    String clientError = "";
    /**
     * Base64 text of an X.509-encoded RSA key taken from the config's "key" entry; while null or
     * empty, isPurchaseVerified rejects every purchase.
     */
    private String publicKey = null;

    private Map<String, IAPProduct> productMap = new ConcurrentHashMap<>(); //product name -> product
    private Map<String, IAPProduct> skuProductMap = new ConcurrentHashMap<>(); //product sku -> product

    /**
     * Filled only by refresh results; purchase, isConsumable, isSubscription and
     * convertPurchaseToJson all read it, so refresh must run before they give useful results.
     */
    private Map<String, SkuDetails> skuDetailsMap = new ConcurrentHashMap<>(); //sku->sku details

    /**
     * Non-empty while a billing flow is in progress. purchase sets it, and it is cleared when the
     * launch fails or when onPurchasesUpdated runs; compensate refuses to run while it is set.
     */
    private String purchaseSku = "";

    /**
     * Order ids with a consume or acknowledge request in flight. Only containsKey is checked, so
     * consumePurchase skips any id that has an entry and compensate refuses to run while the map
     * is non-empty.
     */
    private Map<String, Boolean> consumePurchaseProcessing = new ConcurrentHashMap<>();

    /**
     * Order ids whose consume returned OK; compensate skips them. The code shown never removes
     * entries.
     */
    private Map<String, Boolean> consumedPurchases = new ConcurrentHashMap<>();

    /**
     * initIAP runs synchronously here, and a config that is missing or malformed turns into a
     * RuntimeException, so construction fails.
     */
    public PurchasesPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
        try {
            initIAP();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Work runs on the UI thread. The client is built only once, and startConnection runs only
     * when the client is not ready, so a call while connected posts no onInitialized at all.
     */
    @JavascriptInterface
    public void init() {
        activity.runOnUiThread(() -> {
            if (client == null) {
                client = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
            }
            if (!client.isReady()) {
                Log.d(TAG, "BillingClient: Start connection...");
                client.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.d(TAG, "onBillingServiceDisconected");
                        clientError = "onBillingServiceDisconected";
                        postJavascript("telsaro.payments.onInitialized(false)");
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        Log.d(TAG, "onBillingSetupFinished: code=" + responseCode + "; message=" + debugMessage);
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            clientError = "";
                            postJavascript("telsaro.payments.onInitialized(true)");
                        } else {
                            String descriptionOfError = getDescriptionOfError(billingResult);
                            clientError = "onBillingSetupFinished: code=" + responseCode + "; message=" + debugMessage;
                            // The description comes from the fixed strings in
                            // getDescriptionOfError, so it can sit inside a single-quoted script
                            // literal.
                            postJavascript("telsaro.payments.onInitialized(false, '" + descriptionOfError + "')");
                        }
                    }
                });
            }
        });
    }

    /**
     * Checks only the config catalog, so true does not mean sku details are loaded or that
     * purchase can launch.
     */
    @JavascriptInterface
    public boolean hasProductByName(String product) {
        return productMap.containsKey(product);
    }

    /**
     * Checks three preconditions in order (client ready, product name in config, sku details
     * loaded by refresh). Each failure posts onPurchaseFailure with its reason and returns. The
     * launch result is synchronous, but the purchase itself arrives later in onPurchasesUpdated.
     */
    @JavascriptInterface
    public void purchase(String product) {
        if (client == null || !client.isReady()) {
            String error = "client is null or not ready - " + (client == null ? "null" : clientError);
            Log.e(TAG, error);
            postJavascript("telsaro.payments.onPurchaseFailure('" + error + "')");
            return;
        }
        IAPProduct iapProduct = productMap.get(product);
        if (iapProduct == null) {
            String error = "cant find product:" + product;
            Log.e(TAG, error);
            postJavascript("telsaro.payments.onPurchaseFailure('" + error + "')");
            return;
        }
        String skuName = iapProduct.sku;
        SkuDetails skuDetails = skuDetailsMap.get(skuName);
        if (skuDetails == null) {
            String error = "cant find sku details:" + skuName;
            Log.e(TAG, error);
            postJavascript("telsaro.payments.onPurchaseFailure('" + error + "')");
            return;
        }
        // Set before launching so the lock covers the whole flow until onPurchasesUpdated clears
        // it.
        purchaseSku = skuName;
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        BillingResult launchResult = client.launchBillingFlow(activity, purchaseParams);
        Log.d(TAG, "launchBillingFlow result code:" + launchResult.getResponseCode() + "; message=" + launchResult.getDebugMessage());

        // For an already-owned subscription, acknowledges any owned subscriptions still
        // unacknowledged; the failure is still reported below because the code is not OK.
        if (launchResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && isSubscription(skuName)) {
            consumeSubscriptions();
        }

        // Any non-OK launch releases the lock and reports, for example ITEM_ALREADY_OWNED becomes
        // 'item already owned'.
        if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            purchaseSku = "";
            postJavascript("telsaro.payments.onPurchaseFailure('" + getDescriptionOfError(launchResult) + "')");
        }
    }

    /**
     * The lock is reset first, so compensate can run again whatever the outcome. A disconnect is
     * sent to the report stream and then also falls through to the generic failure, because its
     * code is not OK. Each purchase in the list is handled on its own: a non-purchased state
     * reports 'purchase pending', a bad signature reports 'invalid signature', and only the rest
     * reach notifyPurchaseSuccess.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {

        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated:" + responseCode + "; message=" + billingResult.getDebugMessage());

        purchaseSku = ""; //reset purchase lock

        if (BillingClient.BillingResponseCode.SERVICE_DISCONNECTED == responseCode) {
            postJavascript("telsaro.ReportStream.send('SERVICE_DISCONNECTED', 'service disconnected in onPurchasesUpdated')");
        }

        if (BillingClient.BillingResponseCode.USER_CANCELED == responseCode) {
            Log.d(TAG, "User canceled the purchase");
            postJavascript("telsaro.payments.onPurchaseCancelled()");
            return;
        }

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            postJavascript("telsaro.payments.onPurchaseFailure('" + getDescriptionOfError(billingResult) + "')");
            return;
        }

        // An OK result can still come with a null list; it is reported as a plain failure.
        if (purchases == null) {
            postJavascript("telsaro.payments.onPurchaseFailure('purchase failed')");
            return;
        }

        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                Log.d(TAG, "onPurchasesUpdated purchase state - " + purchase.getPurchaseState());
                postJavascript("telsaro.payments.onPurchaseFailure('purchase pending')");
                continue;
            }
            if (!isPurchaseVerified(purchase)) {
                Log.e(TAG, "onPurchasesUpdated purchase signature mismatch");
                postJavascript("telsaro.payments.onPurchaseFailure('invalid signature')");
                continue;
            }
            notifyPurchaseSuccess(purchase);
        }
    }

    /**
     * Checks an RSA signature with SHA-1 over the UTF-8 bytes of the purchase's original JSON. A
     * missing key or signature, a bad key, or bad Base64 (IllegalArgumentException) all give false
     * rather than an exception.
     */
    private boolean isPurchaseVerified(Purchase purchase) {
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(purchase.getSignature())) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "isPurchaseVerified error", e);
            return false;
        }
    }

    /**
     * Starts the consume or acknowledge before posting success, so the success callback does not
     * wait for it; a completed consume is reported separately through setConsumed.
     */
    private void notifyPurchaseSuccess(Purchase purchase) {
        consumePurchase(purchase, null);

        try {
            JSONObject purchaseEvent = convertPurchaseToJson(purchase);
            postJavascript("telsaro.payments.onPurchaseSuccess('" + encode(purchaseEvent.toString()) + "')");
            Log.d(TAG, "notifyPurchaseSuccess " + purchaseEvent.toString());
        } catch (JSONException e) {
            Log.e(TAG, "notifyPurchaseSuccess error", e);
        }
    }

    /**
     * Any iapType other than "subscription" is treated as in-app consumables. An empty sku list
     * reports success with an empty array and skips the query. Exceptions are only recorded to
     * Crashlytics, so the page gets no callback in that case.
     */
    @JavascriptInterface
    public void refresh(String iapType) {
        try {
            List<String> skuList = getSkuList(TextUtils.equals("subscription", iapType) ? IAPProduct.SUBSCRIPTION : IAPProduct.CONSUMABLE);
            if (skuList.isEmpty()) {
                notifyProductRequestSuccess(iapType, new ArrayList<>());
                return;
            }

            SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(TextUtils.equals("subscription", iapType) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP)
                    .build();
            // The callback stores each returned detail by sku before notifying, so purchase works
            // for those skus from then on.
            client.querySkuDetailsAsync(skuDetailsParams, (billingResult, skuDetailsList) -> {
                Log.d(TAG, "querySkuDetailsAsync " + iapType + "response code = " + billingResult.getResponseCode() + "; message = " + billingResult.getDebugMessage());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (SkuDetails skuDetails:skuDetailsList) {
                        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }

                    notifyProductRequestSuccess(iapType, skuDetailsList);
                } else {
                    postJavascript("telsaro.payments.onProductRequestFailure('" + iapType + "', '" +
                            getDescriptionOfError(billingResult) + "', '" + encode(billingResult.getDebugMessage()) + "')");
                }
            });

            // Runs right after the query is issued, not after its result. isConsumable is false
            // for skus with no stored details, so subscriptions take the acknowledge branch of
            // consumePurchase either way.
            if (TextUtils.equals("subscription", iapType)) {
                consumeSubscriptions();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Shares the object monitor with consumePurchase and consumeSubscriptions. handledJson maps
     * order ids the page has already dealt with; those purchases are only consumed. Result 0 means
     * nothing was recovered, but 0 is also BillingResponseCode.OK, so the page tells a recovery
     * apart by the second argument. A JSONException from parsing handledJson propagates to the
     * caller.
     */
    @JavascriptInterface
    public synchronized void compensate(String handledJson) throws JSONException {
        Map<String, String> handled =  Utils.convertJsonToMap(handledJson);
        Log.d(TAG, "compensate start");
        if (client == null || !client.isReady()) {
            Log.d(TAG, "compensate error - client is null or not ready");
            postJavascript("telsaro.payments.onCompensateResult(0)");
            return;
        }

        // Refuses to run during a billing flow, so a purchase still on its way to
        // onPurchasesUpdated is not taken as a leftover.
        if (!TextUtils.isEmpty(purchaseSku)) {
            Log.d(TAG, "compensate error - purchasing now");
            postJavascript("telsaro.payments.onCompensateResult(0)");
            return;
        }

        // Refuses while any consume or acknowledge is outstanding, so the owned list read below is
        // not about to change.
        if (!consumePurchaseProcessing.isEmpty()) {
            Log.d(TAG, "compensate error - consume now");
            postJavascript("telsaro.payments.onCompensateResult(0)");
            return;
        }

        Purchase.PurchasesResult queryResult = client.queryPurchases(BillingClient.SkuType.INAPP);
        if (queryResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "compensate error - get purchases list error " + getDescriptionOfError(queryResult.getBillingResult()));
            postJavascript("telsaro.payments.onCompensateResult(0)");
            return;
        }
        Log.d(TAG, "compensate purchases list length - " + queryResult.getPurchasesList().size());

        Purchase findPurchase = null;
        String purchaseJson = "";
        for (Purchase purchase : queryResult.getPurchasesList()) {
            // An id the page has handled but that is still owned is consumed here; consumePurchase
            // ignores it if a request is already in flight.
            if (handled.containsKey(purchase.getOrderId())) {
                consumePurchase(purchase, null);
                continue;
            }
            boolean processing = consumePurchaseProcessing.containsKey(purchase.getOrderId());
            boolean consumed = consumedPurchases.containsKey(purchase.getOrderId());
            // Picks at most one purchase: the first that is a consumable, not in flight, not
            // already consumed, has a token, is in PURCHASED state and passes signature checking.
            if (TextUtils.isEmpty(purchaseJson) && isConsumable(purchase.getSku()) && !processing && !consumed && !TextUtils.isEmpty(purchase.getPurchaseToken())
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isPurchaseVerified(purchase)) {
                try {
                    purchaseJson = convertPurchaseToJson(purchase).toString();
                } catch (JSONException e) {
                    Log.e(TAG, "compensate json error", e);
                    // If the JSON conversion fails, the loop moves on to the next candidate
                    // instead of giving up.
                    continue;
                }

                findPurchase = purchase;
                break;
            }
        }

        if (findPurchase == null) {
            Log.d(TAG, "compensate result - '" + purchaseJson + "'");
            postJavascript("telsaro.payments.onCompensateResult(0)");
            return;
        }

        // Copied to an effectively final local so the anonymous listener can capture it.
        String finalPurchaseJson = purchaseJson;
        consumePurchase(findPurchase, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                //get compensated
                Log.d(TAG, "compensate result - " + billingResult.getResponseCode() + " - '" + finalPurchaseJson + "'");
                // Runs whether or not the consume succeeded, so the page sees the billing response
                // code alongside the purchase JSON.
                postJavascript("telsaro.payments.onCompensateResult(" + billingResult.getResponseCode() + ", '" + encode(finalPurchaseJson) + "')");
            }
        });
    }

    /**
     * Returns synchronously to the caller instead of posting a callback. On failure it returns an
     * error object string; otherwise it returns an encoded JSON array with one entry per owned
     * subscription. The name is empty when the sku is not in the config.
     */
    @JavascriptInterface
    public String getSubscriptionsTokens() throws JSONException {
        Log.d(TAG, "getSubscriptionsTokens start");
        if (client == null || !client.isReady()) {
            String error = "client is null or not ready - " + (client == null ? "null" : clientError);
            Log.e(TAG, "getSubscriptionsTokens " + error);
            return "{error: '" + error + "'}";
        }

        Purchase.PurchasesResult queryResult = client.queryPurchases(BillingClient.SkuType.SUBS);
        if (queryResult.getResponseCode() != BillingClient.BillingResponseCode.OK || null == queryResult.getPurchasesList()) {
            return "{error: '" + getDescriptionOfError(queryResult.getBillingResult()) + "'}";
        }

        Log.d(TAG, "getSubscriptionsTokens length " + queryResult.getPurchasesList().size());

        JSONArray result = new JSONArray();
        for (Purchase purchase : queryResult.getPurchasesList()) {
            Log.d(TAG, "getSubscriptionsTokens purchase " + purchase.getOriginalJson());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", getProductName(purchase.getSku()));
            jsonObject.put("purchaseToken", purchase.getPurchaseToken());
            jsonObject.put("productId", purchase.getSku());
            jsonObject.put("packageName", purchase.getPackageName());
            result.put(jsonObject);
        }

        return encode(result.toString());
    }

    /**
     * Returns early if there is no token or a request for this order id is already in flight. A
     * sku with stored in-app details is consumed; any other sku, including a consumable whose
     * details refresh has not loaded, is acknowledged only when it is PURCHASED and not yet
     * acknowledged. The listener is called only on the consume path.
     */
    private synchronized void consumePurchase(Purchase purchase, ConsumeResponseListener listener) {
        String sku = purchase.getSku();
        String purchaseToken = purchase.getPurchaseToken();
        String orderId = purchase.getOrderId();
        if (TextUtils.isEmpty(purchaseToken) || consumePurchaseProcessing.containsKey(orderId)) {
            return; //check refresh null original purchase data
        }

        if (isConsumable(sku)) {
            consumePurchaseProcessing.put(orderId, true);

            Log.d(TAG, "consumePurchase to consume product " + orderId);
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

            client.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    // Removed for success and failure alike, so a failed consume can be tried
                    // again by a later call.
                    consumePurchaseProcessing.remove(orderId);
                    Log.d(TAG, "consume product " + orderId + " response code:" + billingResult.getResponseCode() + ";message=" + billingResult.getDebugMessage());
                    // Only an OK consume marks the order consumed and tells the page through
                    // setConsumed.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        consumedPurchases.put(orderId, true);
                        postJavascript("telsaro.payments.setConsumed('" + orderId + "')");
                    }
                    // Called on every consume outcome, including failures, so compensate always
                    // gets its answer.
                    if (null != listener) {
                        listener.onConsumeResponse(billingResult, purchaseToken);
                    }
                }
            });
        } else {
            Log.d(TAG, "consumePurchase state - " + purchase.getPurchaseState() + " isAcknowledged - " + purchase.isAcknowledged());

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                consumePurchaseProcessing.put(orderId, true);

                Log.d(TAG, "to consume subscription " + orderId);
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                client.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        consumePurchaseProcessing.put(orderId, false);
                        Log.d(TAG, "consume subscription response code:" + billingResult.getResponseCode() + ";message=" + billingResult.getDebugMessage());
                    }
                });
            }
        }
    }

    /**
     * Reads owned subscriptions synchronously and sends each PURCHASED, unacknowledged one to
     * consumePurchase; a failed query is only logged.
     */
    private synchronized void consumeSubscriptions() {
        Purchase.PurchasesResult queryResult = client.queryPurchases(BillingClient.SkuType.SUBS);

        if (queryResult.getResponseCode() != BillingClient.BillingResponseCode.OK || queryResult.getPurchasesList() == null) {
            Log.d(TAG, "consumeSubscriptions error - " + getDescriptionOfError(queryResult.getBillingResult()));
            return;
        }

        Log.d(TAG, "consumeSubscriptions " + queryResult.getPurchasesList().size());
        for (Purchase purchase : queryResult.getPurchasesList()) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                consumePurchase(purchase, null);
            }
        }
    }

    /**
     * Returns an empty string for skus not in the config.
     */
    private String getProductName(String sku) {
        IAPProduct iapProduct = skuProductMap.get(sku);
        return iapProduct != null ? iapProduct.name : "";
    }

    /**
     * Builds the store's sku details JSON, adds the config name, and nests the raw purchase JSON
     * under "receipt". It needs refresh to have stored details for the sku.
     */
    private JSONObject convertPurchaseToJson(Purchase purchase) throws JSONException {
        String sku = purchase.getSku();
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        String productName = getProductName(sku);

        JSONObject details = new JSONObject(skuDetails.getOriginalJson());
        details.put("name", productName);
        details.put("receipt", new JSONObject(purchase.getOriginalJson()));
        return details;
    }

    /**
     * Turns billing codes into short text for the page callbacks. OK gives an empty string, and
     * any unlisted code N gives "error code N".
     */
    final String getDescriptionOfError(BillingResult billingResult) {
        switch (billingResult.getResponseCode()) {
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
                return "error code " + billingResult.getResponseCode();
        }
    }

    /**
     * Reads the config at android.iap: "items" maps product names to objects with an "id" sku and
     * an optional "type". Only the value "subscription" gives SUBSCRIPTION; any other value, or no
     * type, gives CONSUMABLE. If two names share one sku, skuProductMap keeps the later one. A
     * missing key throws JSONException.
     */
    private void initIAP() throws JSONException {
        String config = Utils.loadSDKBoxConfig();

        productMap.clear();

        JSONObject iap = new JSONObject(config).getJSONObject("android").getJSONObject("iap");
        JSONObject items = iap.getJSONObject("items");
        for (int i = 0; i < items.names().length(); i++) {
            String name = items.names().getString(i);
            JSONObject item = items.getJSONObject(name);
            String sku = item.getString("id");
            int type;
            if (item.has("type") && "subscription".equals(item.getString("type"))) {
                type = IAPProduct.SUBSCRIPTION;
            } else {
                type = IAPProduct.CONSUMABLE;
            }
            IAPProduct product = new IAPProduct(name, sku, type);
            productMap.put(name, product);
            skuProductMap.put(sku, product);
        }
        publicKey = iap.getString("key");
    }

    /**
     * Collects the skus of every configured product of one type, in the map's unspecified
     * iteration order.
     */
    private List<String> getSkuList(int type) {
        List<String> skuList = new ArrayList<>();
        for (IAPProduct product : productMap.values()) {
            if (product.type == type) {
                skuList.add(product.sku);
            }
        }
        return skuList;
    }

    /**
     * False for any sku whose details refresh has not stored.
     */
    private boolean isConsumable(String sku) {
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        return skuDetails != null && BillingClient.SkuType.INAPP.equals(skuDetails.getType());
    }

    /**
     * Like isConsumable, false until refresh has stored details for the sku.
     */
    private boolean isSubscription(String sku) {
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        return skuDetails != null && BillingClient.SkuType.SUBS.equals(skuDetails.getType());
    }

    /**
     * Sends each detail's original JSON with the config name added. On a JSON error it logs and
     * records the error but posts no callback, so the page gets neither success nor failure.
     */
    private void notifyProductRequestSuccess(String iapType, List<SkuDetails> skuDetailsList) {
        try {
            JSONArray details = new JSONArray();
            for (SkuDetails skuDetails : skuDetailsList) {
                JSONObject detail = new JSONObject(skuDetails.getOriginalJson());
                detail.put("name", getProductName(skuDetails.getSku()));
                details.put(detail);
                Log.d(TAG, "details = " + detail.toString());
            }

            postJavascript("telsaro.payments.onProductRequestSuccess('" +
                    iapType + "', '" + encode(details.toString()) + "')");
        } catch (JSONException e) {
            Log.e(TAG, "notifyProductRequestSuccess " + iapType + " error", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Immutable catalog entry built from one config item; type holds one of the constants below,
     * and initIAP never assigns NON_CONSUMABLE.
     */
    private class IAPProduct {
        public static final int CONSUMABLE = 0;
        public static final int NON_CONSUMABLE = 1;
        public static final int SUBSCRIPTION = 2;

        public final String sku;
        public final String name;
        public final int type;

        private IAPProduct(String name, String sku, int type) {
            this.name = name;
            this.sku = sku;
            this.type = type;
        }
    }
}
