/*
 * Stand-in for the Play Install Referrer Library (com.android.installreferrer:installreferrer),
 * which asks the Play Store: only the members that the app calls.
 */
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
