package com.qualevel.webbrowser.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;

/**
 * AtlasAdManager: Utility for StartApp Interstitial Ads.
 * Features: 1-Hour Cooldown, Media Detection, and Keyboard/Focus handling.
 */
public class AtlasAdManager {

    /**
     * One process-wide instance; the interstitial is created from the first context passed to
     * initAndLoad and reused afterwards.
     */
    private static AtlasAdManager instance;
    private StartAppAd interstitialAd;

    // Configuration
    private static final String PREF_NAME = "AtlasAdPrefs";
    private static final String KEY_LAST_AD_TIME = "last_interstitial_time_ms";
    /**
     * Int arithmetic is enough here: 60 * 60 * 1000 = 3,600,000 ms, well within int range before
     * widening to long.
     */
    private static final long AD_COOLDOWN_MS = 60 * 60 * 1000; // 1 Hour

    private AtlasAdManager() {
    }

    public static synchronized AtlasAdManager getInstance() {
        if (instance == null) {
            instance = new AtlasAdManager();
        }
        return instance;
    }

    /**
     * Initialize and pre-fetch the interstitial ad.
     */
    public void initAndLoad(Context context) {
        // Only the first call creates the ad. Later calls with another context reuse it and only
        // request a load again.
        if (interstitialAd == null) {
            interstitialAd = new StartAppAd(context);
        }
        loadAd();
    }

    private void loadAd() {
        // Skips the request when an ad is already ready, so repeated initAndLoad calls don't
        // refetch a loaded ad.
        if (interstitialAd != null && !interstitialAd.isReady()) {
            interstitialAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
        }
    }

    /**
     * Checks if any audio/media is currently playing on the device.
     */
    public boolean isAudioOrMediaPlaying(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.isMusicActive();
    }

    /**
     * Checks if the 1-hour cooldown has passed since the last displayed ad.
     */
    private boolean isCooldownPassed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing key reads as 0, so the first check always passes. If the clock moves
        // backwards, the difference goes negative and no ad shows until it catches up.
        long lastAdTime = prefs.getLong(KEY_LAST_AD_TIME, 0);
        return (System.currentTimeMillis() - lastAdTime) >= AD_COOLDOWN_MS;
    }

    /**
     * Saves the current time as the last ad shown time.
     */
    private void saveAdShownTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(KEY_LAST_AD_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * Shows an interstitial ad if all conditions are met:
     * ! Media not playing
     * ! 1-hour cooldown passed
     * ! Ad is ready
     */
    public void showAdWithAction(final Activity activity, final Runnable onComplete) {
        // Condition 1: Media must not be playing
        if (isAudioOrMediaPlaying(activity)) {
            // Every early exit still runs onComplete, so the caller's action proceeds without an
            // ad.
            if (onComplete != null)
                onComplete.run();
            return;
        }

        // Condition 2: 1-Hour Cooldown must have passed
        if (!isCooldownPassed(activity)) {
            if (onComplete != null)
                onComplete.run();
            return;
        }

        // ! Keyboard handling: hide the soft keyboard before the ad
        View view = activity.getCurrentFocus();
        // Nothing is focused, so there is no window token and no keyboard to hide.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        // Condition 3: Ad must be ready
        if (interstitialAd != null && interstitialAd.isReady()) {
            // From here onComplete runs only from the listener, so the caller's action waits until
            // the ad closes or fails to display.
            interstitialAd.showAd(new AdDisplayListener() {
                @Override
                public void adHidden(Ad ad) {
                    // The cooldown starts only after an ad was actually shown and closed.
                    // adNotDisplayed leaves it unchanged, so the next call may try again.
                    saveAdShownTime(activity); // Update timestamp after successful show
                    if (onComplete != null)
                        onComplete.run();
                    loadAd(); // Prepare next
                }

                @Override
                public void adNotDisplayed(Ad ad) {
                    if (onComplete != null)
                        onComplete.run();
                    loadAd();
                }

                @Override
                public void adClicked(Ad ad) {
                }

                @Override
                public void adDisplayed(Ad ad) {
                }
            });
        } else {
            if (onComplete != null)
                onComplete.run();
            // With no ready ad, the caller continues at once and a load is requested for a later
            // call. The cooldown is not touched.
            initAndLoad(activity);
        }
    }
}
