/*
 * Exposes two device facts to JavaScript in the WebView, read from Build on every call: a display
 * name built from manufacturer and model, and the Android release string.
 */
package com.telsaro.base.plugins;

import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

public class DeviceInfoPlugin extends AndroidWebViewPlugin {

    private static final String TAG = DeviceInfoPlugin.class.getSimpleName();

    public DeviceInfoPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }


    @JavascriptInterface
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-insensitive prefix test avoids repeating the brand: manufacturer "Maker" with
        // model "maker M1" returns "maker M1", while model "M1" returns "Maker M1".
        return model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? model : manufacturer + " " + model;
    }

    @JavascriptInterface
    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
}
