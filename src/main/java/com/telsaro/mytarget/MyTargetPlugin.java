/*
 * Bridges a WebView page's JavaScript to myTarget rewarded video ads. The page calls init with a
 * slot id, then cache to load an ad, then show to display it. The SDK's ad lifecycle callbacks are
 * forwarded back to the page as calls on telsaro.rewardedAdsManager.plugin. The rewardedAd field
 * holds only an ad that reported a load, and it is cleared on no-ad, reward or dismissal, so show
 * does nothing until a fresh load succeeds.
 */
package com.telsaro.mytarget;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.my.target.ads.Reward;
import com.my.target.ads.RewardedAd;

public class MyTargetPlugin extends AndroidWebViewPlugin implements RewardedAd.RewardedAdListener {
    private static final String TAG = MyTargetPlugin.class.getSimpleName();
    private static final String REWARDED = "rewarded";

    /**
     * Stays -1 until init runs, so a cache call before init passes -1 to the SDK.
     */
    private int rewardedSlotId = -1;
    private RewardedAd rewardedAd;

    public MyTargetPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    @JavascriptInterface
    public void init(int rewardedSlotId) {
        Log.d(TAG, "init - " + rewardedSlotId);
        this.rewardedSlotId = rewardedSlotId;
        postJavascript("telsaro.rewardedAdsManager.plugin.onInit()");
    }

    @JavascriptInterface
    public void cache(final String type) {
        Log.d(TAG, "cache " + type);
        if (!REWARDED.equals(type)) {
            // Other types fail at once with the SDK's failure event, and a loaded ad is kept.
            postJavascript("telsaro.rewardedAdsManager.plugin.onAdFailedToLoad('rewarded', '" + encode("only rewarded video available") + "')");
            return;
        }
        // JavaScript interface calls arrive off the main thread, so ad creation and loading are
        // posted to it.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The new ad is kept only locally and reaches the field through onLoad, so a
                // failed load leaves nothing to show.
                RewardedAd rewardedAd = new RewardedAd(rewardedSlotId, activity);
                rewardedAd.setListener(MyTargetPlugin.this);
                rewardedAd.load();
            }
        });
    }

    @JavascriptInterface
    public void show(final String type) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A type other than "rewarded", or no loaded ad, is ignored silently and the page
                // gets no callback.
                if (rewardedAd != null && REWARDED.equals(type)) {
                    rewardedAd.show(activity);
                }
            }
        });
    }

    @Override
    public void onLoad(RewardedAd ad) {
        Log.d(TAG, "onLoad");
        // Replaces any earlier loaded ad with the one the SDK reports.
        rewardedAd = ad;
        postJavascript("telsaro.rewardedAdsManager.plugin.onAdLoaded('rewarded')");
    }

    @Override
    public void onNoAd(String reason, RewardedAd ad) {
        Log.d(TAG, "onNoAd - " + reason);
        rewardedAd = null;
        postJavascript("telsaro.rewardedAdsManager.plugin.onAdFailedToLoad('rewarded', '" + encode(reason) + "')");
    }

    @Override
    public void onClick(RewardedAd ad) {
        // Clicks are only logged and the page is not told.
        Log.d(TAG, "onClick");
    }

    @Override
    public void onDismiss(RewardedAd ad) {
        Log.d(TAG, "onDismiss");
        rewardedAd = null;
        postJavascript("telsaro.rewardedAdsManager.plugin.onAdClosed('rewarded')");
    }

    @Override
    public void onReward(Reward reward, RewardedAd ad) {
        Log.d(TAG, "onReward - " + reward.type);
        // Dropping the ad means the page must cache again before its next show.
        rewardedAd = null;
        // Both calls go in one script, so the paid event reaches the page before the reward.
        postJavascript("telsaro.rewardedAdsManager.plugin.onPaidEvent(0.0006); telsaro.rewardedAdsManager.plugin.onReward()");
    }

    @Override
    public void onDisplay(RewardedAd ad) {
        Log.d(TAG, "onDisplay");
        postJavascript("telsaro.rewardedAdsManager.plugin.onAdOpened('rewarded')");
    }
}
