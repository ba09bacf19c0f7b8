/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.android:mobileads), an ad service that can
 * not be had here: only the members that the app calls.
 */
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {

    private MobileAds() {
    }

    /**
     * Initialization completes on the main looper.
     */
    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
    }
}
