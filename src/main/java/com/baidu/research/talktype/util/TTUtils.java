/*
 * Static helpers shared across the app. They open the terms, privacy, license and website pages
 * from string resources in a browser, convert dp to whole pixels, and look up a theme attribute's
 * resource id.
 */
package com.baidu.research.talktype.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;

import com.baidu.research.talktype.R;

/**
 * Small app-wide helpers: the web pages the app links to, dp conversion and theme lookups.
 */
public class TTUtils {
    private static final String TAG = TTUtils.class.getSimpleName();

    public static void showTermsWebPage(Context context) {
        showWebPage(context, R.string.terms_url);
    }

    public static void showPrivacyWebPage(Context context) {
        showWebPage(context, R.string.privacy_url);
    }

    public static void showLicenseWebPage(Context context) {
        showWebPage(context, R.string.license_url);
    }

    public static void showWebSite(Context context) {
        showWebPage(context, R.string.website_url);
    }

    /**
     * Opens the page in a browser. If no app can handle ACTION_VIEW for the address, the error is
     * only logged and the caller continues.
     */
    private static void showWebPage(Context context, int urlResId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(urlResId)));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No browser for " + intent.getData());
        }
    }

    /**
     * The cast truncates: 10 dp at density 1.5 gives 15, but 1 dp at density 1.75 gives 1.
     */
    public static int getPixelsFromDip(float dip, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                resources.getDisplayMetrics());
    }

    /**
     * The resource id that the attribute points to in the context's theme, or 0.
     */
    public static int getResourceReference(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final resource; an unresolved attribute leaves
        // resourceId at the TypedValue's initial 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }
}
