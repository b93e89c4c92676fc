package com.qualevel.webbrowser.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Premium state is one expiry timestamp in private preferences. It is active while the current
 * time is before it.
 */
public class PremiumManager {

    private static final String PREF_NAME = "AtlasPremiumPrefs";
    private static final String KEY_PREMIUM_EXPIRY = "premium_expiry_ms";
    /**
     * 4L keeps the product in long arithmetic: 4 * 3,600,000 = 14,400,000 ms.
     */
    private static final long PREMIUM_DURATION_MS = 4L * 60 * 60 * 1000;  // 4 hours

    private static PremiumManager instance;

    private PremiumManager() {}

    public static synchronized PremiumManager getInstance() {
        if (instance == null) {
            instance = new PremiumManager();
        }
        return instance;
    }

    /** Returns true if premium is currently active for this user/device. */
    public boolean isPremiumActive(Context context) {
        long expiry = getExpiryTimestamp(context);
        // Strict comparison: at exactly the expiry millisecond premium is already off. A missing
        // key (0) is always inactive.
        return System.currentTimeMillis() < expiry;
    }

    /** Returns the raw expiry timestamp in epoch ms, or 0 if never rewarded. */
    private long getExpiryTimestamp(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(KEY_PREMIUM_EXPIRY, 0);
    }

    /**
     * Grant 4 hours of premium. Stacks if premium is already active
     * (extends from the current expiry rather than from now).
     * Returns the new expiry timestamp.
     */
    public long grantFourHours(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long currentExpiry = prefs.getLong(KEY_PREMIUM_EXPIRY, 0);

        // If already active, stack from existing expiry; otherwise start from now
        long base = Math.max(currentExpiry, now);
        // If 2 h remain, the new expiry lands 6 h from now. If expired or never set, base is now
        // and the result is now + 4 h.
        long newExpiry = base + PREMIUM_DURATION_MS;

        prefs.edit().putLong(KEY_PREMIUM_EXPIRY, newExpiry).apply();
        return newExpiry;
    }

    /** Returns remaining premium time in milliseconds, or 0 if expired. */
    public long getRemainingMillis(Context context) {
        long remaining = getExpiryTimestamp(context) - System.currentTimeMillis();
        // Clamped so callers never get a negative remaining time.
        return Math.max(remaining, 0);
    }

    /** Clears the expiry entry when premium has lapsed. */
    public void clearExpired(Context context) {
        // Removing the key changes no result, since a missing key reads as 0 and counts as
        // inactive.
        if (!isPremiumActive(context)) {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_PREMIUM_EXPIRY)
                    .apply();
        }
    }
}
