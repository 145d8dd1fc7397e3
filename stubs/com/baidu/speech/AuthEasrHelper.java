// Stand-in for the SDK's license check of the offline EASR engine (wake-up and local keyword
// spotting). It always refuses: verify throws whatever license is passed, so every start that reads
// a license ends with that refusal.
package com.baidu.speech;

import android.content.Context;

public class AuthEasrHelper {

    public static void init(Context context) {
    }

    public static int verify(byte[] license, int length, String appCode) throws Exception {
        return verify(license, length);
    }

    public static int verify(byte[] license, int length) throws Exception {
        throw new Exception("license refused");
    }
}
