/*
 * Stand-in for the Google Play Billing Library 8 (com.android.billingclient:billing), a billing
 * service that can not be had here: only the members that the app calls.
 */
package com.android.billingclient.api;

/**
 * A requested product that the store does not sell under that type.
 */
public final class UnfetchedProduct {
    private final String productId;
    private final String productType;

    UnfetchedProduct(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    @Override
    public String toString() {
        return "UnfetchedProduct{productId=" + productId + ", productType=" + productType + "}";
    }
}
