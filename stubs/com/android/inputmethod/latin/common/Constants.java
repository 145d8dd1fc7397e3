// Stands in for AOSP LatinIME's class of this name: the key codes and screen-metrics values the project uses.
package com.android.inputmethod.latin.common;

public final class Constants {
    public static final int NOT_A_CODE = -1;
    public static final int NOT_A_COORDINATE = -1;

    // Values of R.integer.config_screen_metrics (res/values*/latin_config.xml).
    public static final int SCREEN_METRICS_SMALL_PHONE = 0;
    public static final int SCREEN_METRICS_LARGE_PHONE = 1;
    public static final int SCREEN_METRICS_LARGE_TABLET = 2;
    public static final int SCREEN_METRICS_SMALL_TABLET = 3;

    public static final int CODE_ENTER = '\n';
    public static final int CODE_SPACE = ' ';

    // Functional key codes; keys of the stand-in keyboards and the voice panel send these.
    public static final int CODE_SHIFT = -1;
    public static final int CODE_OUTPUT_TEXT = -4;
    public static final int CODE_DELETE = -5;
    /** TalkType: the mic key of the text keyboards; finishes the input and returns to the voice panel. */
    public static final int CODE_SHORTCUT = -7;
    public static final int CODE_EMOJI = -11;
    public static final int CODE_ALPHA_FROM_EMOJI = -14;
    /** TalkType: the voice panel's "more symbols" key. */
    public static final int CODE_SYMBOLS = -16;

    private Constants() {}

    public static boolean isTablet(final int screenMetrics) {
        return screenMetrics == SCREEN_METRICS_LARGE_TABLET
                || screenMetrics == SCREEN_METRICS_SMALL_TABLET;
    }
}
