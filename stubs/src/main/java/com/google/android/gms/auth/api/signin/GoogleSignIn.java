/*
 * Stand-in for Google Sign-In of Google Play services (com.google.android.gms:play-services-auth),
 * a sign-in service that can not be had here: only the members that the app calls.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Nobody is signed in at first. The sign-in screen answers with the chosen account in its result
 * Intent's extras; without them the sign-in was cancelled.
 */
public final class GoogleSignIn {

    private static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount signedIn = null;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(GoogleSignInAccount.EXTRA_ID)) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        signedIn = new GoogleSignInAccount(data);
        return Tasks.forResult(signedIn);
    }
}
