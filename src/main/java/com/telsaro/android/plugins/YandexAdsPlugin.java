/*
 * Bridges a web page's ad calls to the Yandex Mobile Ads rewarded video SDK. init stores the ad
 * unit id and initializes the SDK, then answers the JS callback; cache builds and loads a fresh
 * RewardedAd with that id; show plays it once it is loaded. init must therefore run before cache,
 * since cache reads the stored id. One shared listener turns SDK callbacks into native events
 * prefixed "YandexAppAds.", so load results, opening, closing and rewards reach the page
 * asynchronously rather than as replies to cache or show. cache and show touch rewardedAd only
 * inside runnables posted through runOnMainThread.
 */
package com.telsaro.android.plugins;

import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class YandexAdsPlugin extends AndroidWebViewPlugin {

    private static final String TAG = YandexAdsPlugin.class.getSimpleName();
    private static final String REWARDED = "rewarded";

    /**
     * Holds the ad created by the latest cache call; it is null before the first cache and again
     * after onDestroy.
     */
    private RewardedAd rewardedAd = null;

    /**
     * Written by init and read when cache builds an ad, so a cache call made before init uses the
     * initial value.
     */
    private String adUnitId = "";

    public YandexAdsPlugin(WebView view, BaseAppActivity activity) {
        super(view, activity);
    }

    /**
     * A single instance is attached to every RewardedAd that cache creates, and cache also calls
     * it directly to report an unsupported name.
     */
    private RewardedAdEventListener rewardedAdEventListener = new RewardedAdEventListener() {
        @Override
        public void onAdLoaded() {
            Log.d(TAG, "onAdLoaded");
            onNativeEvent("YandexAppAds.onAdLoaded");
        }

        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
            // Joins the SDK code and description; for example, code 2 with "only rewarded video
            // available" becomes "2 - only rewarded video available", sent as the msg field.
            String errorStr = adRequestError.getCode() + " - " + adRequestError.getDescription();
            Log.d(TAG, errorStr);
            onNativeEvent("YandexAppAds.onAdFailedToLoad", Utils.jsonOf("msg", errorStr));
        }

        @Override
        public void onAdShown() {
            Log.d(TAG, "The ad was shown.");
            // The SDK's shown and dismissed callbacks reach the page under the names onAdOpened
            // and onAdClosed.
            onNativeEvent("YandexAppAds.onAdOpened");
        }

        @Override
        public void onAdDismissed() {
            Log.d(TAG, "The ad was dismissed.");
            onNativeEvent("YandexAppAds.onAdClosed");
        }

        @Override
        public void onImpression(ImpressionData impressionData) {
            // Impression data is checked for null before its raw data is read.
            Log.d(TAG, "The ad impression was tracked. impressionData - " + (impressionData != null ? impressionData.getRawData() : "null"));
        }

        @Override
        public void onRewarded(Reward reward) {
            Log.d(TAG, "Rewarded onRewarded - " + reward.getAmount() + " " + reward.getType());
            // The reward amount and type are only logged, and the event carries no payload.
            onNativeEvent("YandexAppAds.onReward");
        }

        @Override
        public void onAdClicked() {
            // Clicks, leaving the app and returning to it are only logged, so no event reaches the
            // page for them.
            Log.d(TAG, "The ad was clicked.");
        }

        @Override
        public void onLeftApplication() {
            Log.d(TAG, "The ad left application after click.");
        }

        @Override
        public void onReturnedToApplication() {
            Log.d(TAG, "The ad was clicked.");
        }
    };

    public void init(JSONObject params, final JsCallContext context) throws JSONException {
        Log.d(TAG, "init " + adUnitId);
        // getString throws JSONException when adUnitId is missing, before any SDK work is posted.
        adUnitId = params.getString("adUnitId");

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The JS callback is sent only from the completion listener, so the page can wait
                // for it before caching.
                MobileAds.initialize(activity, new InitializationListener() {
                    @Override
                    public void onInitializationCompleted() {
                        Log.d(TAG, "SDK initialized");
                        callJSCallback(context);
                    }
                });
            }
        });
    }

    public void cache(JSONObject data) throws JSONException {
        Log.d(TAG, "cache " + data.getString("name"));
        String name = data.getString("name");

        // Only the "rewarded" name is accepted; any other name is reported through the shared
        // listener as a load failure with code 2, so the page gets onAdFailedToLoad rather than an
        // exception.
        if (!REWARDED.equals(name)) {
            rewardedAdEventListener.onAdFailedToLoad(new AdRequestError(2, "only rewarded video available"));
            return;
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();

                // Each cache call replaces the previous ad object, and the old one is destroyed
                // along with whatever it had loaded.
                if (rewardedAd != null) {
                    rewardedAd.destroy();
                }
                rewardedAd = new RewardedAd(activity);
                rewardedAd.setAdUnitId(adUnitId);
                rewardedAd.setRewardedAdEventListener(rewardedAdEventListener);
                // The outcome arrives later through onAdLoaded or onAdFailedToLoad on the shared
                // listener.
                rewardedAd.loadAd(adRequest);
            }
        });
    }

    public void show(JSONObject data) throws JSONException {
        final String name = data.getString("name");
        Log.d(TAG, "show " + name);

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The ad plays only when one exists, the name is "rewarded" and loading has
                // finished; otherwise the attempt is only logged and no event is raised.
                if (rewardedAd != null && REWARDED.equals(name)) {
                    if (rewardedAd.isLoaded()) {
                        rewardedAd.show();
                        return;
                    }
                }
                Log.d(TAG, "failed to show " + name);
            }
        });
    }

    /**
     * Called when the activity is destroyed: the held ad is destroyed and dropped.
     */
    public void onDestroy() {
        if (rewardedAd != null) {
            // Clearing the field after destroy stops a later cache call from destroying the same
            // ad a second time.
            rewardedAd.destroy();
            rewardedAd = null;
        }
    }
}
