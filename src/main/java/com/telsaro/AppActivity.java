package com.telsaro;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.plugins.AdverstingPlugin;

/**
 * Adds the advertising id and install referrer plugin to the base plugins.
 */
public abstract class AppActivity extends BaseAppActivity {

    @Override
    protected void initPlugins() {
        super.initPlugins();
        makePluginCallable("AdverstingPlugin", new AdverstingPlugin(webView, this));
    }
}
