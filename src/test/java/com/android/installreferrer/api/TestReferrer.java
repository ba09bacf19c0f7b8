package com.android.installreferrer.api;

/**
 * Test-only: the install referrer that the Play Store reports, null for none.
 */
public final class TestReferrer {

    public static void set(String referrer) {
        InstallReferrerClient.referrer = referrer;
    }
}
