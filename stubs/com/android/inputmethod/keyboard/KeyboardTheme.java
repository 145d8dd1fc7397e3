// Stands in for AOSP LatinIME's class of this name: TalkType's six keyboard themes, each a style, and the saved choice.
package com.android.inputmethod.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.baidu.research.talktype.R;

public final class KeyboardTheme {
    public static final String KEYBOARD_THEME_KEY = "pref_keyboard_theme";

    public static final int THEME_ID_LIGHT = 10;
    public static final int THEME_ID_DARK = 11;
    public static final int THEME_ID_PURPLE = 12;
    public static final int THEME_ID_BLUE = 13;
    public static final int THEME_ID_BROWN = 14;
    public static final int THEME_ID_GREY = 15;
    public static final int DEFAULT_THEME_ID = THEME_ID_LIGHT;

    private static final KeyboardTheme[] KEYBOARD_THEMES = {
            new KeyboardTheme(THEME_ID_LIGHT, "Light", R.style.KeyboardTheme_Light),
            new KeyboardTheme(THEME_ID_DARK, "Dark", R.style.KeyboardTheme_Dark),
            new KeyboardTheme(THEME_ID_PURPLE, "Purple", R.style.KeyboardTheme_Purple),
            new KeyboardTheme(THEME_ID_BLUE, "Blue", R.style.KeyboardTheme_Blue),
            new KeyboardTheme(THEME_ID_BROWN, "Brown", R.style.KeyboardTheme_Brown),
            new KeyboardTheme(THEME_ID_GREY, "Grey", R.style.KeyboardTheme_Grey),
    };

    public final int mThemeId;
    public final int mStyleId;
    public final String mThemeName;

    private KeyboardTheme(final int themeId, final String themeName, final int styleId) {
        mThemeId = themeId;
        mThemeName = themeName;
        mStyleId = styleId;
    }

    public static KeyboardTheme[] getAvailableThemeArray(final Context context) {
        // The context is ignored and all six themes are returned; AOSP's version filters its
        // themes by the device's API level.
        return KEYBOARD_THEMES.clone();
    }

    static KeyboardTheme searchKeyboardThemeById(final int themeId) {
        for (final KeyboardTheme theme : KEYBOARD_THEMES) {
            if (theme.mThemeId == themeId) {
                return theme;
            }
        }
        return null;
    }

    /** The saved theme, or the light theme when none (or an unknown id) is saved. */
    public static KeyboardTheme getKeyboardTheme(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String themeIdString = prefs.getString(KEYBOARD_THEME_KEY, null);
        if (themeIdString != null) {
            try {
                final KeyboardTheme theme =
                        searchKeyboardThemeById(Integer.parseInt(themeIdString));
                if (theme != null) {
                    return theme;
                }
            } catch (NumberFormatException e) {
                // Falls back to the default theme below.
            }
        }
        return searchKeyboardThemeById(DEFAULT_THEME_ID);
    }

    public static void saveKeyboardThemeId(final int themeId, final SharedPreferences prefs) {
        prefs.edit().putString(KEYBOARD_THEME_KEY, Integer.toString(themeId)).apply();
    }
}
