/*
 * Stand-in for the StartApp ad SDK, which no package registry serves: not the SDK itself, only the
 * members that this app calls. There is no ad network here, so no ad ever loads unless a test
 * calls StartAppAd.setTestFill.
 */
package com.startapp.sdk.adsbase;

/** An ad as the listeners see it. */
public class Ad {
}
