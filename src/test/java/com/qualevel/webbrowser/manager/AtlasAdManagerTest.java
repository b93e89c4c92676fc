/*
 * Checks AtlasAdManager's interstitial gating. The action given to showAdWithAction runs in every
 * case, and the cooldown stamp in AtlasAdPrefs is written only when an ad was actually shown.
 * StartAppAd.setTestFill decides whether a load fills, so each test controls whether an ad is
 * ready. The singleton is reset by reflection before each test so that no loaded ad carries over.
 */
package com.qualevel.webbrowser.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.startapp.sdk.adsbase.StartAppAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AtlasAdManagerTest {

    private Activity activity;
    private SharedPreferences prefs;
    /**
     * Counts runs of the action, which must happen whether or not an ad shows.
     */
    private int completed;

    @Before
    public void setUp() throws Exception {
        // Setting the static instance field to null makes getInstance build a fresh manager for
        // each test.
        Field instance = AtlasAdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // No fill by default; a test switches fill on before initAndLoad when it needs a ready ad.
        StartAppAd.setTestFill(false, false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences("AtlasAdPrefs", Context.MODE_PRIVATE);
    }

    private void showAd() {
        AtlasAdManager.getInstance().showAdWithAction(activity, () -> completed++);
    }

    @Test
    public void aReadyAdIsShownAndTheActionRunsWhenItCloses() {
        StartAppAd.setTestFill(true, false);
        AtlasAdManager.getInstance().initAndLoad(activity);
        long before = System.currentTimeMillis();
        showAd();
        assertEquals(1, completed);
        // The cooldown stamp is at or after the time taken just before the ad was shown.
        assertTrue(prefs.getLong("last_interstitial_time_ms", 0) >= before);

        // within the hour the next action runs without an ad, and the cooldown stays
        long shownAt = prefs.getLong("last_interstitial_time_ms", 0);
        showAd();
        assertEquals(2, completed);
        // The stamp is unchanged, so an ad skipped for the cooldown does not restart it.
        assertEquals(shownAt, prefs.getLong("last_interstitial_time_ms", 0));
    }

    @Test
    public void everyGateStillRunsTheAction() {
        // no ad loaded: the action runs and no cooldown starts
        AtlasAdManager.getInstance().initAndLoad(activity);
        showAd();
        assertEquals(1, completed);
        // No stamp at all: with nothing loaded, the action ran without an ad.
        assertFalse(prefs.contains("last_interstitial_time_ms"));

        // media playing: no ad even when one is ready
        StartAppAd.setTestFill(true, false);
        AtlasAdManager.getInstance().initAndLoad(activity);
        // AudioManager reporting music as active blocks the ad even though one is loaded.
        shadowOf(activity.getSystemService(AudioManager.class)).setIsMusicActive(true);
        showAd();
        assertEquals(2, completed);
        assertFalse(prefs.contains("last_interstitial_time_ms"));
    }
}
