// Stands in for AOSP LatinIME's class of this name: asks for runtime permissions on behalf of the keyboard and reports back.
package com.android.inputmethod.latin.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PermissionsManager {

    public interface PermissionsResultCallback {
        void onRequestPermissionsResult(boolean allGranted);
    }

    private static PermissionsManager sInstance;

    private final Context mContext;
    private int mRequestCodeId;
    private final Map<Integer, PermissionsResultCallback> mRequestIdToCallback = new HashMap<>();

    private PermissionsManager(final Context context) {
        mContext = context;
    }

    public static synchronized PermissionsManager get(final Context context) {
        if (sInstance == null) {
            sInstance = new PermissionsManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Asks for the permissions not yet granted; the callback hears whether all were granted. With
     * nothing to ask for, it returns at once without calling back. An input method is no activity,
     * so with a null activity the small PermissionsActivity is started to ask.
     */
    public synchronized void requestPermissions(final PermissionsResultCallback callback,
            @Nullable final Activity activity, final String... permissionsToRequest) {
        final ArrayList<String> deniedPermissions = new ArrayList<>();
        for (final String permission : permissionsToRequest) {
            if (ContextCompat.checkSelfPermission(mContext, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        if (deniedPermissions.isEmpty()) {
            return;
        }
        final int requestId = ++mRequestCodeId;
        mRequestIdToCallback.put(requestId, callback);
        final String[] permissions = deniedPermissions.toArray(new String[0]);
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestId);
        } else {
            PermissionsActivity.run(mContext, requestId, permissions);
        }
    }

    public synchronized void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        final PermissionsResultCallback callback = mRequestIdToCallback.remove(requestCode);
        if (callback == null) {
            return;
        }
        boolean allGranted = grantResults.length > 0;
        for (final int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        callback.onRequestPermissionsResult(allGranted);
    }
}
