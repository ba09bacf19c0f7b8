/*
 * Stand-in for Google Play services' common classes (com.google.android.gms:play-services-basement):
 * only the members that the app calls.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
