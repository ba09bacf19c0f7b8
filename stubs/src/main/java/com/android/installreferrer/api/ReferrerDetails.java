/*
 * Stand-in for the Play Install Referrer Library (com.android.installreferrer:installreferrer),
 * which asks the Play Store: only the members that the app calls.
 */
package com.android.installreferrer.api;

public final class ReferrerDetails {
    private final String installReferrer;

    ReferrerDetails(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }
}
