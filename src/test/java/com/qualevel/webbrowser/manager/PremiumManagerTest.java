/*
 * Checks PremiumManager's timed premium, which is stored as an expiry time in milliseconds under
 * premium_expiry_ms in AtlasPremiumPrefs. Each grant adds four hours and stacks onto an unexpired
 * expiry. An expired value reads as inactive with zero time left, and clearExpired removes it.
 */
package com.qualevel.webbrowser.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PremiumManagerTest {

    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms, and the L keeps the product in long arithmetic.
     */
    private static final long FOUR_HOURS = 4L * 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final PremiumManager premium = PremiumManager.getInstance();

    @Test
    public void grantsStack() {
        assertFalse(premium.isPremiumActive(context));
        long first = premium.grantFourHours(context);
        assertTrue(premium.isPremiumActive(context));
        // One minute of slack absorbs the time between the grant and the check.
        assertTrue(premium.getRemainingMillis(context) > FOUR_HOURS - 60_000);
        // A grant made while premium is active extends from the current expiry rather than from
        // now, so it returns exactly four hours more.
        assertEquals(first + FOUR_HOURS, premium.grantFourHours(context));
        assertTrue(premium.getRemainingMillis(context) > 2 * FOUR_HOURS - 60_000);
    }

    @Test
    public void expiredPremiumIsOffClearedAndGrantedFromNow() {
        SharedPreferences prefs = context.getSharedPreferences("AtlasPremiumPrefs", Context.MODE_PRIVATE);
        // Sets an expiry one second in the past.
        prefs.edit().putLong("premium_expiry_ms", System.currentTimeMillis() - 1000).commit();
        assertFalse(premium.isPremiumActive(context));
        assertEquals(0, premium.getRemainingMillis(context));

        premium.clearExpired(context);
        // The past expiry is gone, and the end of the test checks that a fresh grant survives
        // clearExpired.
        assertFalse(prefs.contains("premium_expiry_ms"));

        long now = System.currentTimeMillis();
        long expiry = premium.grantFourHours(context);
        // An expired value is not stacked on, so the new expiry counts four hours from now, with
        // one minute of slack.
        assertTrue(expiry >= now + FOUR_HOURS && expiry < now + FOUR_HOURS + 60_000);
        premium.clearExpired(context);
        assertTrue(prefs.contains("premium_expiry_ms"));
    }
}
