/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.android:mobileads), an ad service that can
 * not be had here: only the members that the app calls.
 */
package com.yandex.mobile.ads.common;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
