/*
 * Loads and shows one StartApp rewarded video held by a process-wide singleton, and tracks its
 * lifecycle in an AdState field that goes from IDLE to LOADING, then to READY (or back to IDLE on
 * load failure), then to SHOWING once displayed. Callers prefetch with loadAd and then call
 * showAdIfReady, which refuses while music is active or no ready ad exists and otherwise hands off
 * to displayRewardedAd. When a show attempt closes or fails to display, the ad is dropped, the
 * state returns to IDLE and a fresh load starts. Results reach the caller through RewardCallback.
 */
package com.qualevel.webbrowser.manager;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class RewardedAdController {

    private static RewardedAdController instance;
    private StartAppAd rewardedAd;

    public enum AdState { IDLE, LOADING, READY, SHOWING }
    private AdState currentState = AdState.IDLE;

    public AdState getCurrentState() { return currentState; }

    public static synchronized RewardedAdController getInstance() {
        if (instance == null) instance = new RewardedAdController();
        return instance;
    }

    private RewardedAdController() {}

    public void loadAd(Activity context) {
        // Makes loadAd a no-op unless IDLE, so repeated calls during LOADING, READY or SHOWING
        // never replace the ad already held.
        if (currentState != AdState.IDLE) return;

        currentState = AdState.LOADING;
        // A new StartAppAd is built for each load because every finished or failed attempt nulls
        // the previous one.
        rewardedAd = new StartAppAd(context);           // ! direct instantiation, pass context here

        rewardedAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                currentState = AdState.READY;           // ! ad is ready
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                currentState = AdState.IDLE;            // ! ad failed to load, reset state so next loadAd() can retry
                rewardedAd = null;
            }
        });
    }

    public void showAdIfReady(Activity activity, RewardCallback callback) {


        //  --------------------Media playback check------------------------
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.isMusicActive()) {
            if (callback != null) callback.onError("Cannot show ad while media is playing.");
            return;
        }

        // The tracked state and the SDK's own isReady must both agree, since READY can go stale
        // once the SDK stops holding the ad.
        if (currentState != AdState.READY || rewardedAd==null || !rewardedAd.isReady()) {
            if (callback != null)
                callback.onError("Rewarded video is unavailable right now.\nPlease try again later.");
            // A READY ad that the SDK no longer holds ready (e.g. expired) is dropped and replaced.
            if (currentState == AdState.READY) currentState = AdState.IDLE;
            if (currentState == AdState.IDLE) loadAd(activity);     // ! note: LOADING state is ignored by loadAd() early return
            return;
        }

      displayRewardedAd(activity, callback);
    }

    private void displayRewardedAd( Activity activity,
                                   final RewardCallback callback) {

        // A one-element array lets the video listener lambda and the anonymous display listener
        // share and change one flag, because captured locals must be effectively final.
        final boolean[] rewardGranted = {false}; // Track if reward was earned

        rewardedAd.setVideoListener(() -> {

            rewardGranted[0] = true;
            if (callback != null) callback.onRewardGranted();
        });

        AdDisplayListener adCloseListener = new AdDisplayListener() {
            @Override
            public void adHidden(Ad ad) {
                currentState = AdState.IDLE;            // ! ad closed, reset state to IDLE so next loadAd() works
                rewardedAd = null;
                // If the video listener already set the flag, closing is silent; otherwise the
                // caller gets onError instead of a reward.
                if (!rewardGranted[0]) {
                    // User closed before completing — no reward
                    if (callback != null)
                        callback.onError("Ad closed before completion. Reward not granted.");
                }
                // The state is already IDLE here, so the guard in loadAd lets this reload through
                // and the next showAdIfReady can find a ready ad.
                loadAd(activity);
            }

            @Override
            public void adDisplayed(Ad ad) {
                currentState = AdState.SHOWING;
            }

            @Override
            public void adNotDisplayed(Ad ad) {
                currentState = AdState.IDLE;            // ! ad failed to display, reset state to IDLE so next loadAd() works
                rewardedAd = null;
                if (callback != null)
                    callback.onError("Ad failed to display.");
                loadAd(activity);
            }

            @Override
            public void adClicked(Ad ad) {}
        };

        boolean showing = rewardedAd.showAd(adCloseListener);
        // A false return is handled like adNotDisplayed: the ad is dropped, IDLE is restored, an
        // error is reported and a reload starts.
        if (!showing) {
            currentState = AdState.IDLE;
            rewardedAd = null;
            if (callback != null)
                callback.onError("Rewarded video is unavailable right now.\nPlease try again later.");
            loadAd(activity);
        }

    }


    /**
     * onError receives text meant for display to the user, which may contain a line break.
     */
    public interface RewardCallback {
        void onRewardGranted();
        void onError(String message);
    }

}
