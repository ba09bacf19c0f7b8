/*
 * Stand-in for the Play Install Referrer Library (com.android.installreferrer:installreferrer),
 * which asks the Play Store: only the members that the app calls.
 */
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

/**
 * There is no referrer, so the feature is not supported, until a test sets one.
 */
public final class InstallReferrerClient {

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
    }

    static String referrer = null;

    private InstallReferrerClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(referrer != null
                ? InstallReferrerResponse.OK
                : InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (referrer == null) {
            throw new RemoteException("no install referrer");
        }
        return new ReferrerDetails(referrer);
    }

    public void endConnection() {
    }
}
