package com.telsaro.wondermerge;

import com.telsaro.android.AndroidAppActivity;
import com.telsaro.base.IAppConfig;

/**
 * The launcher activity: the game's page with all the plugins of AndroidAppActivity.
 */
public class WonderMergeActivity extends AndroidAppActivity {
    @Override
    public IAppConfig getAppConfig() {
        return WonderMergeAppConfig.INSTANCE;
    }
}
