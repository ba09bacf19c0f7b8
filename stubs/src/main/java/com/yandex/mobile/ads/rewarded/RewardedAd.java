/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.android:mobileads), an ad service that can
 * not be had here: only the members that the app calls.
 */
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

/**
 * An ad with an ad unit id loads on the main looper; one without fails to load. Showing a loaded
 * ad runs it to the end: shown, impression, reward, dismissed. Then it must be loaded again.
 */
public class RewardedAd {
    private static final int INVALID_REQUEST = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private RewardedAdEventListener listener;
    private boolean loaded = false;

    public RewardedAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setRewardedAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        mainHandler.post(() -> {
            if (listener == null) {
                return;
            }
            if (TextUtils.isEmpty(adUnitId)) {
                listener.onAdFailedToLoad(new AdRequestError(INVALID_REQUEST, "empty ad unit id"));
                return;
            }
            loaded = true;
            listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded || listener == null) {
            return;
        }
        loaded = false;
        listener.onAdShown();
        listener.onImpression(new ImpressionData("{\"adUnitId\":\"" + adUnitId + "\"}"));
        listener.onRewarded(new Reward(1, "reward"));
        listener.onAdDismissed();
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}
