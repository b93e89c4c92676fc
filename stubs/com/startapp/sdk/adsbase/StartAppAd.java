/*
 * Stand-in for the StartApp ad SDK, which no package registry serves (see Ad). Without an ad
 * network every load fails: the AdEventListener hears onFailedToReceiveAd, isReady() stays false
 * and showAd returns false. Only a test's own call to setTestFill makes loads fill.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class StartAppAd extends Ad {

    public enum AdMode { AUTOMATIC, REWARDED_VIDEO }

    private static boolean testFill = false;
    private static boolean testVideoPlaysToEnd = false;

    private boolean ready = false;
    private VideoListener videoListener;

    public StartAppAd(Context context) {
    }

    /** For tests only: whether loads fill, and whether a filled video plays to its end. */
    public static void setTestFill(boolean fill, boolean videoPlaysToEnd) {
        testFill = fill;
        testVideoPlaysToEnd = videoPlaysToEnd;
    }

    public void loadAd(AdMode mode) {
        loadAd(mode, null);
    }

    public void loadAd(AdMode mode, AdEventListener listener) {
        ready = testFill;
        if (listener == null) return;
        if (ready) {
            listener.onReceiveAd(this);
        } else {
            listener.onFailedToReceiveAd(this);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    /** Shows a loaded ad at once, to its end; an ad is shown once. */
    public boolean showAd(AdDisplayListener listener) {
        if (!ready) return false;
        ready = false;
        listener.adDisplayed(this);
        if (videoListener != null && testVideoPlaysToEnd) {
            videoListener.onVideoCompleted();
        }
        listener.adHidden(this);
        return true;
    }
}
