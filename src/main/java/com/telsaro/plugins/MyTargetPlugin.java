/*
 * Bridges a WebView's JavaScript to a rewarded-ad SDK. JS calls init, cache and show, and the ad
 * listener callbacks answer by posting calls to telsaro.rewardedAdsManager.plugin. Loading and
 * showing run on the main thread. The rewardedAd field is the shared state: it is set when a load
 * succeeds and cleared on no-ad, dismiss or reward, so JS must call cache before each show.
 */
package com.telsaro.plugins;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.AppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.my.target.ads.Reward;
import com.my.target.ads.RewardedAd;

import java.util.Locale;

public class MyTargetPlugin extends AndroidWebViewPlugin implements RewardedAd.RewardedAdListener {
    private static final String TAG = "MyTargetPlugin";

    private static final String REWARDED = "rewarded";

    /**
     * -1 means no slot is configured, and isAppropriate then returns false.
     */
    private int rewardedSlotId = -1;
    private RewardedAd rewardedAd;

    public MyTargetPlugin(WebView webView, AppActivity activity) {
        super(webView, activity);
        rewardedSlotId = Utils.getMyTargetSlotId();
        Log.d(TAG, "rewardedSlotId - " + rewardedSlotId);
    }

    @JavascriptInterface
    public void init() {
        Log.d(TAG, "init - " + isAppropriate());
        // When the check fails nothing is posted, so JS never receives onInit.
        if (isAppropriate()) {
            postJavascript("telsaro.rewardedAdsManager.plugin.onInit()");
        }
    }

    /**
     * True only if the source is not "amazon", a slot id is set, and the device language is
     * Russian or the app config is in debug mode. For example, language "en" on a release build
     * gives false.
     */
    public boolean isAppropriate() {
        String locale = Locale.getDefault().getLanguage().toLowerCase();
        return !TextUtils.equals("amazon", Utils.getSource())
                && (rewardedSlotId != -1)
                && ("ru".equals(locale) || activity.getAppConfig().isDebug());
    }

    @JavascriptInterface
    public void cache(final String type) {
        Log.d(TAG, "cache " + type);
        if (REWARDED.equals(type)) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // This local ad is held only by the variable and its listener; the field is
                    // assigned in onLoad once loading succeeds.
                    RewardedAd rewardedAd = new RewardedAd(rewardedSlotId, activity);
                    rewardedAd.setListener(MyTargetPlugin.this);
                    rewardedAd.load();
                }
            });
        } else {
            // Any non-rewarded type is reported to JS as a load failure, and a loaded ad is kept.
            postJavascript("telsaro.rewardedAdsManager.plugin.onAdFailedToLoad('" + REWARDED + "', '" + encode("only rewarded video available") + "')");
        }
    }

    @JavascriptInterface
    public void show(final String type) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing unless an ad has loaded and has not been cleared by onNoAd,
                // onDismiss or onReward, and JS then gets no callback.
                if (rewardedAd != null && REWARDED.equals(type)) {
                    rewardedAd.show(activity);
                }
            }
        });
    }

    @Override
    public void onLoad(RewardedAd rewardedAd) {
        Log.d(TAG, "onLoad");
        MyTargetPlugin.this.rewardedAd = rewardedAd;
        postJavascript("telsaro.rewardedAdsManager.plugin.onAdLoaded('" + REWARDED + "')");
    }

    @Override
    public void onNoAd(String reason, RewardedAd rewardedAd) {
        Log.d(TAG, "onNoAd - " + reason);
        MyTargetPlugin.this.rewardedAd = null;
        postJavascript("telsaro.rewardedAdsManager.plugin.onAdFailedToLoad('" + REWARDED + "', '" + encode(reason) + "')");
    }

    @Override
    public void onClick(RewardedAd rewardedAd) {
        Log.d(TAG, "onClick");
    }

    @Override
    public void onDisplay(RewardedAd rewardedAd) {
        Log.d(TAG, "onDisplay");
        postJavascript("telsaro.rewardedAdsManager.plugin.onAdOpened('" + REWARDED + "')");
    }

    @Override
    public void onDismiss(RewardedAd rewardedAd) {
        Log.d(TAG, "onDismiss");
        MyTargetPlugin.this.rewardedAd = null;
        postJavascript("telsaro.rewardedAdsManager.plugin.onAdClosed('" + REWARDED + "')");
    }

    @Override
    public void onReward(Reward reward, RewardedAd rewardedAd) {
        Log.d(TAG, "onReward - " + reward.type);
        MyTargetPlugin.this.rewardedAd = null;
        // Posts the paid event before onReward in one script; the field is already cleared, so
        // another cache is needed before the next show.
        postJavascript("telsaro.rewardedAdsManager.plugin.onPaidEvent(0.0006); telsaro.rewardedAdsManager.plugin.onReward()");
    }
}
