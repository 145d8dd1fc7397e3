// Stand-in for the static JNI entry points of the native EASR wake-up engine, which cannot be had:
// it takes any word list and, with no model to score the audio against, finds no wake-up word.
package com.baidu.speech.easr;

public class easrNativeJni {
    private static int sSampleRateMode;
    private static String sWords;

    public static int SetSampleRateMode(int mode) {
        sSampleRateMode = mode;
        return 0;
    }

    public static int WakeUpFree() {
        sWords = null;
        return 0;
    }

    public static int WakeUpInitial(String words, String resPath, int mode) {
        sWords = words;
        return 0;
    }

    /** Returns the number of sentences written to out: none. */
    public static int WakeUpDecodeByte(byte[] data, int length, byte[][] out, int max, boolean end) {
        return 0;
    }
}
