/*
 * Calls MessageBarHelper.processAppLaunch through a callback that records each bar request as one
 * letter (R for rating, A for app message, - for hide), so a run of shows becomes a string to
 * check. The tests cover the show count, the three-day rule, the never and remind-me-later
 * choices, and the reset after a major update. Stored state is set up by editing the shared
 * preferences directly.
 */
package com.baidu.research.talktype.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rating prompt's counting rules, through MessageBarHelper as the keyboard calls it on each show. */
@RunWith(RobolectricTestRunner.class)
public class RatingsTest {
    private Context mContext;
    private SharedPreferences mPrefs;
    private final StringBuilder mBars = new StringBuilder();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // These are the same preferences the helpers read, so editing them here sets up the stored
        // launch state.
        mPrefs = SharedPreference.getSharedPreferences(mContext);
        MessageBarHelper.getInstance().setCallback(new MessageBarHelper.MessageBarHelperCallback() {
            @Override public void showRatingMessageBar() { mBars.append('R'); }
            @Override public void showAppMessageBar(String versionName) { mBars.append('A'); }
            @Override public void hideMessageBar() { mBars.append('-'); }
        });
        // In aMajorUpdateAsksAgain init is called again after appVersion is edited, so the update
        // is picked up.
        TTConfig.getInstance().init(mContext);
    }

    private String show(int times) {
        // Cleared first so that the returned string covers only the shows of this call.
        mBars.setLength(0);
        for (int i = 0; i < times; i++) {
            MessageBarHelper.getInstance().processAppLaunch(mContext);
        }
        return mBars.toString();
    }

    @Test
    public void asksForARatingOnTheFiftiethShow() {
        String bars = show(50);
        // None of the first 49 letters is R, and the last one is: the prompt comes on show 50.
        assertFalse(bars.substring(0, 49).contains("R"));
        assertTrue(bars.endsWith("R"));
    }

    @Test
    public void asksForARatingThreeDaysAfterTheFirstShow() {
        show(1);
        mPrefs.edit().putLong("isFirstLaunched",
                System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000 - 1000).commit();
        assertEquals("R", show(1));
    }

    @Test
    public void neverAndRemindMeLaterAreKept() {
        show(50);
        RatingsHelper.neverShowAgain(mContext);
        // After neverShowAgain, 60 more shows bring no R.
        assertFalse(show(60).contains("R"));

        RatingsHelper.remindMeLater(mContext);
        // remindMeLater starts the count again: 49 shows bring no R, and the 50th does.
        assertFalse(show(49).contains("R"));
        assertTrue(show(1).contains("R"));
        assertTrue(mPrefs.getBoolean("remindMe", false));
    }

    @Test
    public void aMajorUpdateAsksAgain() {
        mPrefs.edit().putString("appVersion", "1.0.1").putBoolean("neverShow", true).commit();
        TTConfig.getInstance().init(mContext);
        assertTrue(TTConfig.getInstance().isJustUpdated());
        show(1);
        // The launch after the update clears neverShow.
        assertFalse(mPrefs.getBoolean("neverShow", true));
        // Going from 1.1 to 1.1.9 is not major, while going from 1.9.3 to 2.0 is.
        assertFalse(RatingsHelper.isMajorUpdate("1.1", "1.1.9"));
        assertTrue(RatingsHelper.isMajorUpdate("1.9.3", "2.0"));
    }
}
