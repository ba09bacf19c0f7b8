/*
 * Answers web page queries about the device and app, and lets the page close the app.
 * getAppSettings gathers the device name, Android version, default language, audio plugin
 * availability and the advertising id the activity holds into one JSON reply.
 * getLastConsoleMessages joins the activity's stored console messages into a single string. Both
 * replies go through callJSCallback with CODE_SUCCEED.
 */
package com.telsaro.base.plugins;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppActivityPlugin extends AndroidWebViewPlugin {
    private static final String TAG = AppActivityPlugin.class.getSimpleName();

    public AppActivityPlugin(WebView view, BaseAppActivity activity) {
        super(view, activity);
    }

    private String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        Locale locale = Locale.getDefault();
        // The case-insensitive prefix check avoids repeating the maker: manufacturer "Acme" with
        // model "Acme X1" returns "Acme X1", while model "X1" returns "Acme X1" as well.
        if (model.toLowerCase(locale).startsWith(manufacturer.toLowerCase(locale))) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    private String getDefaultLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public void closeApplication() {
        activity.finishAffinity();
        // finishAffinity closes this activity and those below it in its task, and System.exit then
        // ends the process.
        System.exit(0);
    }

    public void getAppSettings(JsCallContext context) {
        Map<String, Object> data = new HashMap<>();
        data.put("deviceName", getDeviceName());
        data.put("deviceVersion", getAndroidVersion());
        data.put("defaultLanguage", getDefaultLanguage());
        data.put("audioPluginAvailable", activity.isAudioPluginAvailable());

        // Holds whatever the activity has at call time and is put into the map unchanged.
        String idfa = activity.getIdfa();
        data.put("idfa", idfa);

        callJSCallback(context, CODE_SUCCEED, Utils.convertMapToJson(data));
    }

    public void getLastConsoleMessages(JsCallContext context) {
        // The messages are separated by " - ", so ["a", "b"] becomes "a - b".
        String consoleMessages = TextUtils.join(" - ", activity.getLastConsoleMessages());
        callJSCallback(context, CODE_SUCCEED, Utils.jsonOf("consoleMessages", consoleMessages));
    }
}
