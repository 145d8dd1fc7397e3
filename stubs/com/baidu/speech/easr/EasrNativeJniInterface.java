// Stand-in for the JNI interface of the native EASR engine (audio segmentation, keyword grammar
// decoding, wake-up), which cannot be had; EasrFactory gives the Java implementation.
package com.baidu.speech.easr;

public interface EasrNativeJniInterface {
    int AudioSegFree();

    int AudioSegInitial(String resFile, int mode);

    /** "start end" in samples, -1 while not found; start -4 when no speech came in time. */
    String AudioSegDetect(short[] data, int length, boolean end);

    int KWSSetParam(int key, int value);

    int KWSInitial(String grammar, String resFile, String extra, int mode);

    int KWSReset(int[] scenes, int length);

    int KWSFree();

    int KWSDecode(short[] data, int length, byte[] out, boolean end);

    int SetSampleRateMode(int mode);

    int WakeUpFree();

    int WakeUpInitial(String words, String resPath, int mode);

    int WakeUpDecodeByte(byte[] data, int length, byte[][] out, int max, boolean end);
}
