package com.baidu.research.talktype.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    public enum PowerSavingMode {
        DisabledForApp,                         // Power Saving Mode is not active, or is active but app is white listed
        EnabledForApp_NoWhitelistAvailable,     // Power Saving Mode is active and app is not white listed with no way to white list
        EnabledForApp_WhiteListAvailable        // Power Saving Mode is active and app is not white listed but can be white listed by user
    }

    public interface PermissionHelperListener {
        void hasAllPermissions();
    }

    private static final String PERMISSION_CHECKER_LOG = "Permission Checker";
    private static final int PERMISSION_CHECKER_REQUEST_CODE = 1;

    private static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
    };
    private static final String[] DEBUG_REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
    };
    /**
     * Debug log mode picks the debug list. Both lists are used by every check and request below.
     */
    private static final String[] USE_PERMISSION = DebugViewLogger.DEBUG_SHOW_LOG_MODE ?
            DEBUG_REQUIRED_PERMISSIONS : REQUIRED_PERMISSIONS;
    /**
     * Static, so it outlives the requesting activity. It is cleared by the request's result,
     * granted or denied, and after an immediate callback.
     */
    private static PermissionHelperListener sListener;

    /**
     * Below API 23, permissions are granted at install time, so this is always true there.
     */
    public static boolean hasAllDangerousPermissions(Context context) {
        boolean hasAllPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : USE_PERMISSION) {
                hasAllPermissions &= ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            }
        }
        return hasAllPermissions;
    }

    public static boolean hasPermission(Context context, String permission) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED;
        }
        return hasPermission;
    }

    /**
     * The listener fires only if every required permission is now granted, not just the ones in
     * this result. Partial grants do nothing.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_CHECKER_REQUEST_CODE) {
            if (PermissionHelper.hasAllDangerousPermissions(activity)) {
                if(sListener != null) {
                    sListener.hasAllPermissions();
                }
            }
            sListener = null;
        }else{
            Log.e(PERMISSION_CHECKER_LOG,"Please grants all permissions");
        }
    }

    /**
     * Only missing permissions are requested. When none are missing, the listener is called right
     * away on this thread and then cleared.
     */
    public static void requestPermissions(Activity activity, PermissionHelperListener listener) {
        sListener = listener;
        List<String> permissionArray = new ArrayList<String>();
        for (String permission : USE_PERMISSION) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionArray.add(permission);
            }
        }
        if (permissionArray.size() > 0) {
            String[] permissions = new String[permissionArray.size()];
            permissionArray.toArray(permissions);
            ActivityCompat.requestPermissions(activity, permissions, PERMISSION_CHECKER_REQUEST_CODE);
        } else {
            sListener = null;
            listener.hasAllPermissions();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * isPowerSaveMode exists from API 21 and the battery-optimisation whitelist from API 23. On
     * older devices this always reports DisabledForApp.
     */
    public static PowerSavingMode getLowPowerModeStateForApp(Context context) {
        PowerSavingMode mode = PowerSavingMode.DisabledForApp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm.isPowerSaveMode()) {
                // if mode is active, but app is whitelisted, act as if mode is inactive regardless
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A whitelisted app keeps the initial DisabledForApp.
                    if (!pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                        mode = PowerSavingMode.EnabledForApp_WhiteListAvailable;
                    }
                } else {
                    mode = PowerSavingMode.EnabledForApp_NoWhitelistAvailable;
                }
            }
        }
        return mode;
    }
}
