/*
 * Stand-in for Play In-App Updates (com.google.android.play:app-update), which asks the Play
 * Store: only the members that the app calls.
 */
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {
    private final int availableVersionCode;
    private final int updateAvailability;

    AppUpdateInfo(int availableVersionCode, int updateAvailability) {
        this.availableVersionCode = availableVersionCode;
        this.updateAvailability = updateAvailability;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int updateAvailability() {
        return updateAvailability;
    }
}
