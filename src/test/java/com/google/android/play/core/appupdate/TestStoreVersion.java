package com.google.android.play.core.appupdate;

/**
 * Test-only: the version code of the build in the store, null for the installed one.
 */
public final class TestStoreVersion {

    public static void set(Integer versionCode) {
        AppUpdateManager.storeVersionCode = versionCode;
    }
}
