package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Test-only: plays the sign-in screen, and forgets who signed in.
 */
public final class TestSignIn {

    public static void reset() {
        GoogleSignIn.signedIn = null;
    }

    /**
     * The screen's result when the user picks an account; it has an ID token when the sign-in
     * Intent asked for one.
     */
    public static Intent accountChosen(Intent signInIntent, String id, String email, String displayName) {
        Intent result = new Intent()
                .putExtra(GoogleSignInAccount.EXTRA_ID, id)
                .putExtra(GoogleSignInAccount.EXTRA_EMAIL, email)
                .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, displayName);
        if (signInIntent.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID) != null) {
            result.putExtra(GoogleSignInAccount.EXTRA_ID_TOKEN, "token-" + id);
        }
        return result;
    }
}
