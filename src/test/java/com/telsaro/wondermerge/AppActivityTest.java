package com.telsaro.wondermerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.provider.Settings;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.android.installreferrer.api.TestReferrer;
import com.telsaro.base.plugins.DeviceInfoPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.Locale;

public class AppActivityTest extends AppTest {

    @Test
    public void startLoadsThePageAndRegistersEveryPlugin() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        for (String name : new String[]{"AndroidApp", "AppActivityPlugin", "DeviceInfoPlugin", "AdverstingPlugin",
                "PurchasesPlugin", "RuStorePurchasesPlugin", "YooKassaPlugin", "AndroidSocialPlugin",
                "YandexAdsPlugin", "ReviewPlugin", "AppUpdatePlugin"}) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
        }
    }

    @Test
    public void bridgeAnswersOnceWithTheCallIdAndReportsErrors() throws Exception {
        JSONObject settings = answer(call("AppActivityPlugin", "getAppSettings", null));
        assertEquals(0, settings.getInt("code"));

        // No callback wanted: nothing is posted.
        int posted = scripts().size();
        bridge().callPlugin("AppActivityPlugin", "getAppSettings", "", 99, false);
        idle();
        assertEquals(posted, scripts().size());

        // An unknown method or plugin, or a method that throws, is reported and answered failed.
        long unknownMethod = call("AppActivityPlugin", "noSuchMethod", "{}");
        long unknownPlugin = call("NoSuchPlugin", "anything", "{}");
        long throwing = call("YandexAdsPlugin", "init", "{}");
        for (long callId : new long[]{unknownMethod, unknownPlugin, throwing}) {
            assertEquals(1, answer(callId).getInt("code"));
        }
        long reports = scripts().stream().filter(s -> s.startsWith("telsaro.throwAsync(")).count();
        assertEquals(3, reports);
    }

    @Test
    public void appSettingsNameTheDeviceAndCarryTheAdvertisingId() throws Exception {
        ShadowBuild.setManufacturer("Samsung");
        ShadowBuild.setModel("Samsung SM-G960F");
        JSONObject settings = answer(call("AppActivityPlugin", "getAppSettings", null)).getJSONObject("event");
        assertEquals("Samsung SM-G960F", settings.getString("deviceName"));
        assertEquals(Build.VERSION.RELEASE, settings.getString("deviceVersion"));
        assertEquals(Locale.getDefault().getLanguage(), settings.getString("defaultLanguage"));
        assertFalse(settings.getBoolean("audioPluginAvailable"));
        assertFalse(settings.getString("idfa").isEmpty());

        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        settings = answer(call("AppActivityPlugin", "getAppSettings", null)).getJSONObject("event");
        assertEquals("Google Pixel 8", settings.getString("deviceName"));
    }

    @Test
    public void deviceInfoAnswersDirectly() {
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        DeviceInfoPlugin deviceInfo = (DeviceInfoPlugin) shadowOf(webView).getJavascriptInterface("DeviceInfoPlugin");
        assertEquals("Google Pixel 8", deviceInfo.getDeviceName());
        assertEquals(Build.VERSION.RELEASE, deviceInfo.getAndroidVersion());
    }

    @Test
    public void lastTenConsoleMessagesAreKeptAndSentEncoded() throws Exception {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        for (int i = 0; i <= 10; i++) {
            chrome.onConsoleMessage(new ConsoleMessage("m" + i, "index.html", i, ConsoleMessage.MessageLevel.LOG));
        }
        chrome.onConsoleMessage(new ConsoleMessage("a b&c", "index.html", 11, ConsoleMessage.MessageLevel.LOG));
        long callId = call("AppActivityPlugin", "getLastConsoleMessages", null);
        assertEquals("m2 - m3 - m4 - m5 - m6 - m7 - m8 - m9 - m10 - a b&c",
                answer(callId).getJSONObject("event").getString("consoleMessages"));
        String script = scripts().get(scripts().size() - 1);
        assertTrue(script, script.contains("a%20b%26c"));
    }

    @Test
    public void installReferrerFailsWithoutOneAndAnswersItsUrl() throws Exception {
        assertEquals(1, answer(call("AdverstingPlugin", "getInstallReferrer", null)).getInt("code"));

        TestReferrer.set("utm_source=test");
        JSONObject answer = answer(call("AdverstingPlugin", "getInstallReferrer", null));
        assertEquals(0, answer.getInt("code"));
        assertEquals("utm_source=test", answer.getJSONObject("event").getString("referrerUrl"));
    }

    @Test
    public void amazonInstallsTakeTheSecureSettingsAdvertisingIdFirst() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "amazon-id");
        // Installed from Google Play: the secure setting is not read.
        assertNotEquals("amazon-id", idfa());

        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");
        start();
        assertEquals("amazon-id", idfa());

        // No id in the secure settings: the Google id is the fallback.
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "");
        start();
        assertFalse(idfa().isEmpty());
    }

    private String idfa() throws Exception {
        return answer(call("AppActivityPlugin", "getAppSettings", null)).getJSONObject("event").getString("idfa");
    }
}
