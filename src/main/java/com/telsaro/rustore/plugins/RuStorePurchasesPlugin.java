package com.telsaro.rustore.plugins;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * Hands the intents that start the app on to the page's RuStore payments code.
 */
public class RuStorePurchasesPlugin extends AndroidWebViewPlugin {

    public RuStorePurchasesPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    /**
     * Only a fresh start hands on the launch intent; a restored activity has handed it on already.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            onNewIntent(activity.getIntent());
        }
    }

    public void onNewIntent(Intent intent) {
        onNativeEvent("RuStorePurchases.onNewIntent", Utils.jsonOf("uri", intent.getDataString()));
    }
}
