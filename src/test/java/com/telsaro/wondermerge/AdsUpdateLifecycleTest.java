package com.telsaro.wondermerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.android.play.core.appupdate.TestStoreVersion;

import org.json.JSONObject;
import org.junit.Test;

public class AdsUpdateLifecycleTest extends AppTest {

    private static final String ADS = "YandexAdsPlugin";
    private static final String[] AD_EVENTS = {"YandexAppAds.onAdLoaded", "YandexAppAds.onAdOpened",
            "YandexAppAds.onReward", "YandexAppAds.onAdClosed"};

    @Test
    public void rewardedAdInitsCachesAndShows() throws Exception {
        long init = post(ADS, "init", "{\"adUnitId\":\"R-M-1-1\"}");
        assertTrue(answers(init).isEmpty());
        idle();
        assertEquals(0, answer(init).getInt("code"));

        call(ADS, "cache", "{\"name\":\"interstitial\"}");
        assertEquals("2 - only rewarded video available",
                events("YandexAppAds.onAdFailedToLoad").get(0).getString("msg"));

        call(ADS, "cache", "{\"name\":\"rewarded\"}");
        call(ADS, "show", "{\"name\":\"rewarded\"}");
        for (String event : AD_EVENTS) {
            assertEquals(event, 1, events(event).size());
        }
    }

    @Test
    public void destroyingTheActivityDestroysTheAd() throws Exception {
        call(ADS, "init", "{\"adUnitId\":\"R-M-1-1\"}");
        post(ADS, "cache", "{\"name\":\"rewarded\"}");
        controller.pause().stop().destroy();
        idle();
        assertTrue(events("YandexAppAds.onAdLoaded").isEmpty());
    }

    @Test
    public void updateCheckAnswersTheNewerStoreVersion() throws Exception {
        JSONObject current = answer(call("AppUpdatePlugin", "checkLatestVersion", null));
        assertEquals(0, current.getInt("code"));
        assertFalse(current.getJSONObject("event").has("version"));

        TestStoreVersion.set(10600019);
        JSONObject newer = answer(call("AppUpdatePlugin", "checkLatestVersion", null));
        assertEquals("1.600.1", newer.getJSONObject("event").getString("version"));
    }

    @Test
    public void ruStoreAndYooKassaGetTheLifecycle() throws Exception {
        assertEquals(1, events("RuStorePurchases.onNewIntent").size());
        assertEquals(1, events("YooKassa.onMainActivityStart").size());
        assertEquals(1, events("YooKassa.onMainActivityResume").size());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wondermerge://pay?order=7")));
        idle();
        assertEquals("wondermerge://pay?order=7", events("RuStorePurchases.onNewIntent").get(1).getString("uri"));
    }
}
