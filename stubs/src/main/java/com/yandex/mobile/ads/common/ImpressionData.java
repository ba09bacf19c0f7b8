/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.android:mobileads), an ad service that can
 * not be had here: only the members that the app calls.
 */
package com.yandex.mobile.ads.common;

public final class ImpressionData {
    private final String rawData;

    public ImpressionData(String rawData) {
        this.rawData = rawData;
    }

    public String getRawData() {
        return rawData;
    }
}
