package com.android.billingclient.api;

import java.util.Arrays;
import java.util.Collections;

/**
 * Test-only access to the billing stand-in's store: what it sells, what the user owns, and
 * whether the purchase flow pays.
 */
public final class TestStore {

    public static void reset() {
        BillingClient.catalog.clear();
        BillingClient.owned.clear();
        BillingClient.flowPays = false;
    }

    public static void sell(String productId, String formattedPrice, long priceAmountMicros) {
        BillingClient.catalog.put(productId, new ProductDetails(productId, BillingClient.ProductType.INAPP, productId, "",
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, "USD"), null));
    }

    /**
     * A subscription whose one offer has a free trial followed by the given monthly price.
     */
    public static void sellSubscription(String productId, String formattedPrice, long priceAmountMicros) {
        ProductDetails.PricingPhases phases = new ProductDetails.PricingPhases(Arrays.asList(
                new ProductDetails.PricingPhase("Free", 0, "USD"),
                new ProductDetails.PricingPhase(formattedPrice, priceAmountMicros, "USD")));
        BillingClient.catalog.put(productId, new ProductDetails(productId, BillingClient.ProductType.SUBS, productId, "", null,
                Collections.singletonList(new ProductDetails.SubscriptionOfferDetails("offer-" + productId, phases))));
    }

    public static Purchase own(String productId, String packageName) {
        Purchase purchase = new Purchase(productId, packageName);
        BillingClient.owned.add(purchase);
        return purchase;
    }

    public static boolean owns(String productId) {
        for (Purchase purchase : BillingClient.owned) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    public static void setFlowPays(boolean pays) {
        BillingClient.flowPays = pays;
    }
}
