/*
 * Stand-in for Google Play services' common classes (com.google.android.gms:play-services-basement):
 * only the members that the app calls.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int INVALID_ACCOUNT = 5;
}
