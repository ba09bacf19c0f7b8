/*
 * Supplies WonderMergeAppConfig.INSTANCE as the config the base local-push receiver asks for.
 */
package com.telsaro.wondermerge;

import com.telsaro.base.IAppConfig;
import com.telsaro.base.localpushes.LocalPushesReceiver;

public class WonderMergeLocalPushesReceiver extends LocalPushesReceiver {
    @Override
    protected IAppConfig getAppConfig() {
        return WonderMergeAppConfig.INSTANCE;
    }
}
