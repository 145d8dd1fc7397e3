// Stands in for AOSP LatinIME's class of this name: an invisible activity that shows the system permission request for the keyboard.
package com.android.inputmethod.latin.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public class PermissionsActivity extends Activity {
    private static final String EXTRA_PERMISSION_REQUESTED_PERMISSIONS = "requested_permissions";
    private static final String EXTRA_PERMISSION_REQUEST_CODE = "request_code";

    private int mPendingRequestCode = -1;

    public static void run(final Context context, final int requestCode,
            final String... permissionStrings) {
        final Intent intent = new Intent(context, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSION_REQUESTED_PERMISSIONS, permissionStrings);
        intent.putExtra(EXTRA_PERMISSION_REQUEST_CODE, requestCode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has already asked; it only waits for the answer.
        if (savedInstanceState == null) {
            mPendingRequestCode = getIntent().getIntExtra(EXTRA_PERMISSION_REQUEST_CODE, -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPendingRequestCode != -1) {
            final String[] permissions =
                    getIntent().getStringArrayExtra(EXTRA_PERMISSION_REQUESTED_PERMISSIONS);
            ActivityCompat.requestPermissions(this, permissions, mPendingRequestCode);
            mPendingRequestCode = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        PermissionsManager.get(this).onRequestPermissionsResult(
                requestCode, permissions, grantResults);
        finish();
    }
}
