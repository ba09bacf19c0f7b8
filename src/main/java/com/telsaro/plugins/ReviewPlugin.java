package com.telsaro.plugins;

import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * Registered for the page's review calls; it offers no methods of its own yet.
 */
public class ReviewPlugin extends AndroidWebViewPlugin {

    public ReviewPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }
}
