// Stands in for AOSP LatinIME's class of this name: only the keyboard height the voice panel sizes itself to.
package com.android.inputmethod.latin.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.baidu.research.talktype.R;

public final class ResourceUtils {
    private ResourceUtils() {}

    /**
     * The configured keyboard height (R.dimen.config_default_keyboard_height), kept between the
     * minimum and maximum fractions of the display height.
     */
    public static int getDefaultKeyboardHeight(final Resources res) {
        final DisplayMetrics dm = res.getDisplayMetrics();
        final float height = res.getDimension(R.dimen.config_default_keyboard_height);
        final float maxHeight = res.getFraction(R.fraction.config_max_keyboard_height,
                dm.heightPixels, dm.heightPixels);
        final float minHeight = res.getFraction(R.fraction.config_min_keyboard_height,
                dm.heightPixels, dm.heightPixels);
        return (int) Math.max(Math.min(height, maxHeight), minHeight);
    }
}
