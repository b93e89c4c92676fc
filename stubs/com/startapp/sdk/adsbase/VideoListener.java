/*
 * Stand-in for the StartApp ad SDK, which no package registry serves (see Ad).
 */
package com.startapp.sdk.adsbase;

/** Told when a rewarded video has played to its end. */
public interface VideoListener {
    void onVideoCompleted();
}
