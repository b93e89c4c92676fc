/*
 * Tests RewardedAdController's singleton against the ad SDK's test switches. Each test clears the
 * singleton by reflection, sets with StartAppAd.setTestFill whether loads fill and whether a shown
 * video plays to its end, then loads and shows. The show goes through a callback that records
 * everything it hears into heard. The asserts check the controller's AdState and the exact order
 * of those messages.
 */
package com.qualevel.webbrowser.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;

import com.startapp.sdk.adsbase.StartAppAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdControllerTest {

    private Activity activity;
    private RewardedAdController controller;
    /**
     * Callback results in the order they arrive: a granted reward as "reward", an error as its
     * message text.
     */
    private final List<String> heard = new ArrayList<>();

    private final RewardedAdController.RewardCallback callback = new RewardedAdController.RewardCallback() {
        @Override
        public void onRewardGranted() {
            heard.add("reward");
        }

        @Override
        public void onError(String message) {
            heard.add(message);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance gives every test a fresh controller; otherwise a READY ad
        // from an earlier test would carry over.
        Field instance = RewardedAdController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The fill flags are static in StartAppAd, so they are reset here or they would leak
        // between tests.
        StartAppAd.setTestFill(false, false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = RewardedAdController.getInstance();
    }

    @Test
    public void withoutFillTheAdIsUnavailable() {
        controller.loadAd(activity);
        assertEquals(RewardedAdController.AdState.IDLE, controller.getCurrentState());
        controller.showAdIfReady(activity, callback);
        assertEquals(List.of("Rewarded video is unavailable right now.\nPlease try again later."), heard);
        assertEquals(RewardedAdController.AdState.IDLE, controller.getCurrentState());
    }

    @Test
    public void aVideoWatchedToItsEndGrantsTheReward() {
        // Loads fill, and showAd calls onVideoCompleted before adHidden.
        StartAppAd.setTestFill(true, true);
        controller.loadAd(activity);
        assertEquals(RewardedAdController.AdState.READY, controller.getCurrentState());
        controller.showAdIfReady(activity, callback);
        assertEquals(List.of("reward"), heard);
        // the closed ad is replaced by a new load
        assertEquals(RewardedAdController.AdState.READY, controller.getCurrentState());
    }

    @Test
    public void aVideoClosedEarlyGivesTheError() {
        // Loads fill, but showAd fires only adDisplayed and adHidden, never onVideoCompleted.
        StartAppAd.setTestFill(true, false);
        controller.loadAd(activity);
        controller.showAdIfReady(activity, callback);
        assertEquals(List.of("Ad closed before completion. Reward not granted."), heard);
    }

    @Test
    public void anAdThatExpiredIsReplacedByANewLoad() throws Exception {
        StartAppAd.setTestFill(true, true);
        controller.loadAd(activity);
        // the held ad is no longer ready in the SDK, as after its expiry
        Field held = RewardedAdController.class.getDeclaredField("rewardedAd");
        held.setAccessible(true);
        StartAppAd.setTestFill(false, false);
        ((StartAppAd) held.get(controller)).loadAd(StartAppAd.AdMode.REWARDED_VIDEO);
        // Fill goes back on so that the reload started by the failed show succeeds and the second
        // show can grant the reward.
        StartAppAd.setTestFill(true, true);

        controller.showAdIfReady(activity, callback);
        assertEquals(List.of("Rewarded video is unavailable right now.\nPlease try again later."), heard);
        controller.showAdIfReady(activity, callback);
        assertEquals("reward", heard.get(1));
    }

    @Test
    public void noAdWhileMediaPlays() {
        StartAppAd.setTestFill(true, true);
        controller.loadAd(activity);
        // Robolectric's shadow makes AudioManager.isMusicActive return true.
        shadowOf(activity.getSystemService(AudioManager.class)).setIsMusicActive(true);
        controller.showAdIfReady(activity, callback);
        assertEquals(List.of("Cannot show ad while media is playing."), heard);
        // The refused ad is kept for a later show rather than dropped.
        assertEquals(RewardedAdController.AdState.READY, controller.getCurrentState());
    }
}
