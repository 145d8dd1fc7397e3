package com.baidu.speech;

import android.content.Context;

/**
 * License gate of the offline EASR engine. The engine here is the Java stand-in, which needs no
 * license, so every license that could be read is accepted.
 */
public class AuthEasrHelper {

    public static void init(Context context) {
    }

    public static int verify(byte[] license, int length, String appCode) throws Exception {
        return verify(license, length);
    }

    public static int verify(byte[] license, int length) throws Exception {
        if (license == null || length <= 0) {
            throw new Exception("license empty");
        }
        return 0;
    }
}
