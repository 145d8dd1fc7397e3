// Stand-in for the native BV32 speech encoder of libBDVoiceRecognitionClient_MFE_V1 (MJNI), which
// cannot be had: the encoder has no state to set up and pcm2bv passes the PCM through unencoded.
package com.baidu.voicerecognition.android;

public class MJNI {

    public int bvEncoderInit() {
        return 0;
    }

    public int bvEncoderExit() {
        return 0;
    }

    /** Copies the PCM into dst; returns the number of bytes written. */
    public int pcm2bv(byte[] src, int srcLen, byte[] dst, int dstLen, int codeFormat, boolean last) {
        int n = Math.min(srcLen, dstLen);
        System.arraycopy(src, 0, dst, 0, n);
        return n;
    }
}
