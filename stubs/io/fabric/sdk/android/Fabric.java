/* Stand-in for Fabric's SDK entry point (crash and usage reporting service, not to be had here): it keeps the kits it is given and reports nothing. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric sSingleton;
    private final Kit[] mKits;

    private Fabric(Kit[] kits) {
        mKits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (sSingleton == null) {
            sSingleton = new Fabric(kits);
        }
        return sSingleton;
    }
}
