package com.telsaro.wondermerge;

import com.telsaro.base.IAppConfig;

public final class WonderMergeAppConfig implements IAppConfig {
    public static final WonderMergeAppConfig INSTANCE = new WonderMergeAppConfig();

    private WonderMergeAppConfig() {
    }

    @Override
    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }
}
