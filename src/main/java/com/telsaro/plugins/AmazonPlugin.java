/*
 * Bridges the Amazon in-app purchasing SDK to JavaScript in a web view, for consumable items
 * listed in the app's SDK config. The page must call init() first: it requests user data, and the
 * listener's answer sets the user id, the marketplace and the initialized flag, then reports
 * through telsaro.payments.onInitialized. Only after that do refresh() and purchase() reach the
 * store. Their results arrive asynchronously in PurchasingObserver, which turns product lists and
 * receipts into JSON and posts them back as telsaro.payments calls. Config items are indexed both
 * by store product id and by config name.
 */
package com.telsaro.plugins;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPlugin extends AndroidWebViewPlugin {
    private final static String TAG = AmazonPlugin.class.getSimpleName();

    /**
     * Registered with PurchasingService in initIAP; every store response for this plugin arrives
     * here.
     */
    private PurchasingObserver purchasingObserver;
    /**
     * Set from a successful user data response. The marketplace is updated again on each
     * successful purchase and decides the currency code in the product JSON.
     */
    private String currentUserId;
    private String currentMarketplace;
    /**
     * Item of the last purchase() call that passed its checks; the failure messages in
     * onPurchaseResponse name it.
     */
    private AmazonIapItem currentItem;
    /**
     * Config items keyed by store product id (SKU). Its key set is the SKU list sent to
     * getProductData, and receipts and products are mapped back to config names through it.
     */
    private HashMap<String, AmazonIapItem> items = new HashMap<>();
    /**
     * The same items keyed by config name, which is what JavaScript passes to purchase() and
     * hasProductByName().
     */
    private HashMap<String, AmazonIapItem> namedItems = new HashMap<>();

    /**
     * False until a successful user data response, and set back to false by a failed one; while it
     * is false, refresh() and purchase() refuse to call the store.
     */
    private boolean initialized = false;

    public AmazonPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);

        currentUserId = null;
        currentMarketplace = null;

        try {
            // The JSONException is rethrown unchecked, so a malformed or incomplete SDK config
            // makes construction fail.
            initIAP();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps a two-letter marketplace country to its ISO 4217 currency. For example, "US" becomes
     * Locale("", "US") and then "USD". Null or empty input, or a country that Currency rejects,
     * yields the fallback "NO_CODE" instead of an exception.
     */
    private static String getCurrencyCode(final String marketPlace) {
        String currencyCode = "NO_CODE";
        try {
            if (marketPlace == null || marketPlace.isEmpty()) {
                Log.d(TAG, "(getCurrencyCode) Market place string is null or empty.");
                return currencyCode;
            }
            Locale loc = new Locale("", marketPlace);
            Currency currency = Currency.getInstance(loc);
            currencyCode = currency.getCurrencyCode();
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "locale's country: " + marketPlace + " is not a supported ISO 3166 country. ");
        }
        return currencyCode;
    }

    private class AmazonIapItem {
        String productId;
        String name;
    }

    private void initIAP() throws JSONException {
        Log.d(TAG, "init Amazon IAP ");

        purchasingObserver = new PurchasingObserver();
        // Registering before any other PurchasingService call lets the observer receive every
        // response.
        PurchasingService.registerListener(activity, purchasingObserver);

        Log.d(TAG, "IS_SANDBOX_MODE: " + PurchasingService.IS_SANDBOX_MODE);

        // Expects config of the form amazon.iap.items, where each key is an item name and its
        // object carries the store id under "id". A missing level throws JSONException.
        JSONObject config = new JSONObject(Utils.loadSDKBoxConfig());
        JSONObject consumables = config.
                getJSONObject("amazon").
                getJSONObject("iap").
                getJSONObject("items");
        for (int i = 0; i < consumables.names().length(); i++) {
            AmazonIapItem newItem = new AmazonIapItem();
            newItem.name = consumables.names().getString(i);
            newItem.productId = consumables.getJSONObject(newItem.name).getString("id");
            // Names are unique as JSON keys. If two names share an id, the later one replaces the
            // earlier in items, while both stay in namedItems.
            items.put(newItem.productId, newItem);
            namedItems.put(newItem.name, newItem);
        }
    }

    /**
     * True only if there is an active network that reports itself available. Any exception while
     * asking counts as unreachable.
     */
    private boolean networkReachable() {
        boolean result = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            result = networkInfo != null && networkInfo.isAvailable();
        } catch (Exception e) {
            Log.d(TAG, "Fail to check network status", e);
        }

        Log.d(TAG, "NetWork reachable : " + result);
        return result;
    }

    /**
     * Stores the result before notifying the page, so a refresh or purchase started from the
     * callback sees the new state.
     */
    private void onInitialized(boolean success) {
        initialized = success;
        final String functionCall = "telsaro.payments.onInitialized(" + success +")";
        postJavascript(functionCall);
    }

    private class PurchasingObserver implements PurchasingListener {

        @Override
        public void onUserDataResponse(final UserDataResponse response) {
            Log.d(TAG, "onGetUserDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus: "
                    + response.getRequestStatus() + ")");

            final UserDataResponse.RequestStatus status = response.getRequestStatus();
            // Only SUCCESSFUL, FAILED and NOT_SUPPORTED are handled; any other status leaves the
            // state untouched and posts nothing.
            switch (status) {
                case SUCCESSFUL: {
                    Log.d(TAG, "onUserDataResponse: get user id (" + response.getUserData().getUserId()
                            + ", marketplace (" + response.getUserData().getMarketplace() + ") ");

                    currentUserId = response.getUserData().getUserId();
                    currentMarketplace = response.getUserData().getMarketplace();
                    onInitialized(true);

                    break;
                }
                case FAILED:
                case NOT_SUPPORTED: {
                    Log.d(TAG, "onUserDataResponse failed, status code is " + status);
                    onInitialized(false);
                    break;
                }
            }
        }

        @Override
        public void onProductDataResponse(final ProductDataResponse response) {
            final ProductDataResponse.RequestStatus status = response.getRequestStatus();
            Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

            switch (status) {
                case SUCCESSFUL: {
                    Log.d(TAG, "onProductDataResponse: successful. The item data map in this response includes the valid SKUs");

                    final Set<String> unavailableSkus = response.getUnavailableSkus();
                    Log.d(TAG, "onProductDataResponse: The following skus were unavailable: " + unavailableSkus);

                    // Only SKUs the store recognised are in this map, so the list sent to the page
                    // can be shorter than items.
                    final Map<String, Product> products = response.getProductData();
                    for(Product product : products.values()) {
                        Log.d(TAG, "Product: " + product.toString());
                    }

                    try {
                        String jsonList = productsToJson(products.values());
                        Log.d(TAG, "Got product details: " + jsonList);
                        // Every product list is reported as type 'consumable'. The JSON array is
                        // passed through encode before being placed between single quotes.
                        final String functionCall = "telsaro.payments.onProductRequestSuccess('consumable', '" + encode(jsonList) + "')";
                        postJavascript(functionCall);
                    } catch (JSONException e){
                        Log.e(TAG, "Error convert products info", e);
                        Log.d(TAG, "onProductDataResponse: failed, should retry request");
                        // A conversion failure gets the same message as a failed request, so the
                        // page cannot tell the two apart.
                        final String functionCall = "telsaro.payments.onProductRequestFailure('consumable', '" + "Couldn\\'t complete refresh operation." + "')";
                        postJavascript(functionCall);
                    }
                    break;
                }
                case FAILED:
                case NOT_SUPPORTED: {
                    Log.d(TAG, "onProductDataResponse: failed, should retry request");
                    final String functionCall = "telsaro.payments.onProductRequestFailure('consumable', '" + "Couldn\\'t complete refresh operation." + "')";
                    postJavascript(functionCall);
                    break;
                }
            }
        }

        @Override
        public void onPurchaseResponse(final PurchaseResponse response) {
            final String requestId = response.getRequestId().toString();
            final String userId = response.getUserData().getUserId();
            final PurchaseResponse.RequestStatus status = response.getRequestStatus();

            Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId
                    + ") purchaseRequestStatus (" + status + ")");

            String errorMsg = null;
            switch (status) {
                case SUCCESSFUL: {
                    boolean fulfilled = false;

                    try {
                        final Receipt receipt = response.getReceipt();
                        final String sku = receipt.getSku();
                        // Fulfillment is reported before the receipt JSON is built, so the store
                        // gets the acknowledgement even if building or posting the JSON below
                        // throws.
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        fulfilled = true;

                        currentMarketplace = response.getUserData().getMarketplace();

                        // The receipt JSON is extended with the user id from init, the config name
                        // found through the SKU, and the receipt id as orderId.
                        final JSONObject jsonObj = receipt.toJSON();
                        jsonObj.put("userid", currentUserId);
                        jsonObj.put("name", items.get(sku).name);
                        jsonObj.put("orderId", receipt.getReceiptId());
                        Log.d(TAG, "onPurchaseResponse: receipt json:" + jsonObj);

                        final String functionCall = "telsaro.payments.onPurchaseSuccess('" + encode(jsonObj.toString()) + "')";
                        postJavascript(functionCall);
                    } catch (Exception e) {
                        // The flag keeps notifyFulfillment from being repeated here when the first
                        // call already ran before the exception.
                        if (!fulfilled) {
                            final Receipt receipt = response.getReceipt();
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        }

                        // The exception message becomes the failure text sent to the page.
                        errorMsg = e.getMessage();
                    }

                    break;
                }
                case ALREADY_PURCHASED:
                    // These messages use currentItem, the item chosen by the latest accepted
                    // purchase() call.
                    errorMsg = String.format("onPurchaseResponse: already purchased, should never get here for a consumable '%s'.", currentItem.name);
                    break;
                case INVALID_SKU:
                    errorMsg = "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.";
                    break;
                case FAILED:
                    errorMsg = String.format("onPurchaseResponse: FAILED to purchase %s", currentItem.name);
                    break;
                case NOT_SUPPORTED:
                    errorMsg = String.format("onPurchaseResponse: NOT_SUPPORTED to purchase %s", currentItem.name);
                    break;
            }

            // A successful purchase leaves errorMsg null and posts no failure. JSONObject.quote
            // wraps the message as a quoted string literal for the JS call.
            if (errorMsg != null) {
                final String functionCall = "telsaro.payments.onPurchaseFailure(" + JSONObject.quote(errorMsg) + ")";
                postJavascript(functionCall);
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
            // Only a FAILED status is acted on, by reporting a disconnection to the page; purchase
            // updates are otherwise just logged.
            if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.FAILED) {
                postJavascript("telsaro.ReportStream.send('SERVICE_DISCONNECTED', 'service disconnected in onPurchasesUpdated')");
            }

            Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                    + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus()
                    + ") userId (" + response.getUserData().getUserId() + ")");
        }

    }

    /**
     * Builds one product object for the page. It holds the SKU under both id and productId, the
     * config name looked up in items, and the store's title, description, price and small icon
     * URL. It also adds a currency code derived from currentMarketplace.
     */
    private JSONObject productToJsonObject(final Product product) throws JSONException {
        JSONObject p = new JSONObject();
        p.put("id", product.getSku());
        p.put("productId", product.getSku());
        p.put("name", items.get(product.getSku()).name);
        p.put("title", product.getTitle());
        p.put("desc", product.getDescription());
        p.put("price", product.getPrice());
        p.put("price_currency_code", getCurrencyCode(currentMarketplace));
        p.put("icon", product.getSmallIconUrl());
        return p;
    }

    private String productsToJson(final Collection<Product> products) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for(Product product : products) {
            jsonArray.put(productToJsonObject(product));
        }
        return jsonArray.toString();
    }

    /**
     * Checks only the config names loaded in initIAP, not whether the store offered the product.
     */
    @JavascriptInterface
    public boolean hasProductByName(final String name) {
        return namedItems.containsKey(name);
    }

    @JavascriptInterface
    public void init() {
        // Starts initialization; the answer comes back in onUserDataResponse.
        PurchasingService.getUserData();
    }

    @JavascriptInterface
    public void purchase(final String itemName) {
        Log.d(TAG, "purchase invoked " + itemName);

        AmazonIapItem iapItem = namedItems.get(itemName);

        String errorMsg = null;
        // The checks run in order, so an uninitialized plugin reports that first even when the
        // network is down or the name is unknown.
        if (!initialized) {
            errorMsg = "Amazon IAB hasnt been initilized.";
        } else if (!networkReachable()) {
            errorMsg = "network unreachable";
        } else if (iapItem == null) {
            errorMsg = "Item " + itemName + " unavailable";
        }

        if (errorMsg != null) {
            final String functionCall = "telsaro.payments.onPurchaseFailure(" + JSONObject.quote(errorMsg) + ")";
            postJavascript(functionCall);
        } else {
            // Remembered so the failure messages in onPurchaseResponse can name the item.
            currentItem = iapItem;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The store is called with the SKU, not the config name; the result arrives in
                    // onPurchaseResponse.
                    PurchasingService.purchase(iapItem.productId);
                }
            });
        }
    }

    @JavascriptInterface
    public void refresh(final String type) {
        try {
            // Subscriptions are not sold here, so the page gets an immediate empty success list
            // for them. Any other type is treated as consumable.
            if(type.equals("subscription")) {
                final String functionCall = "telsaro.payments.onProductRequestSuccess('subscription', '[]')";
                postJavascript(functionCall);
                return;
            }

            Log.d(TAG, "Requesting Products: '" + items.keySet() + "'");
            String errorMsg = null;
            if (!initialized) {
                errorMsg = "Amazon IAB hasnt been initilized.";
            } else if (!networkReachable()) {
                errorMsg = "network unreachable";
            }

            if (errorMsg != null) {
                final String functionCall = "telsaro.payments.onProductRequestFailure('consumable', '" + errorMsg + "')";
                postJavascript(functionCall);
            } else {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Requests all configured SKUs at once; the answer arrives in
                        // onProductDataResponse.
                        PurchasingService.getProductData(items.keySet());
                    }
                });
            }
        } catch (Exception e) {
            // Any exception here is only recorded to Crashlytics, and the page receives no
            // callback for it.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
