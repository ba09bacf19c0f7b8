/*
 * Stand-in for Play In-App Updates (com.google.android.play:app-update), which asks the Play
 * Store: only the members that the app calls.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context);
    }
}
