package com.telsaro.android.plugins;

import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * Tells the page's YooKassa payments code when the activity starts and resumes.
 */
public class YooKassaPlugin extends AndroidWebViewPlugin {

    public YooKassaPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    public void onMainActivityStart() {
        onNativeEvent("YooKassa.onMainActivityStart");
    }

    public void onMainActivityResume() {
        onNativeEvent("YooKassa.onMainActivityResume");
    }
}
