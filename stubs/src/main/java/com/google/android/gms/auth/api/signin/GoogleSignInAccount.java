/*
 * Stand-in for Google Sign-In of Google Play services (com.google.android.gms:play-services-auth),
 * a sign-in service that can not be had here: only the members that the app calls.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

/**
 * The account that the sign-in screen's result Intent carries in its extras.
 */
public final class GoogleSignInAccount {
    static final String EXTRA_ID = "id";
    static final String EXTRA_ID_TOKEN = "idToken";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_DISPLAY_NAME = "displayName";
    static final String EXTRA_PHOTO_URL = "photoUrl";

    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;
    private final String photoUrl;

    GoogleSignInAccount(Intent data) {
        id = data.getStringExtra(EXTRA_ID);
        idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        email = data.getStringExtra(EXTRA_EMAIL);
        displayName = data.getStringExtra(EXTRA_DISPLAY_NAME);
        photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl != null ? Uri.parse(photoUrl) : null;
    }
}
