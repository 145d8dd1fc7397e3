// Stand-in for the native MFE voice-activity detector of libBDVoiceRecognitionClient_MFE_V1
// (LibFactory and its JNI interface), which cannot be had: speech is detected from the audio's
// energy. Detect() gives 0 before speech, 1 once speech has begun and 2 after it has ended.
package com.baidu.voicerecognition.android;

import java.io.ByteArrayOutputStream;

public class LibFactory {

    public interface JNI {
        int Exit();

        int SetParam(int key, int value);

        int Init();

        int SendData(short[] data, int length);

        int Detect();

        int GetCallbackData(byte[] out, int length);
    }

    /** RMS level of 16-bit samples above which a frame counts as speech. */
    static final double SPEECH_RMS = 500;
    /** Silence after speech that ends it. */
    static final int END_SILENCE_MS = 800;
    static final int KEY_SAMPLE_RATE = 13;

    public static JNI create(int type) {
        return new EnergyVad();
    }

    static class EnergyVad implements JNI {
        private int sample = 16000;
        private int state;
        private long silentSamples;
        private double lastRms;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        @Override
        public int Exit() {
            state = 0;
            silentSamples = 0;
            pending.reset();
            return 0;
        }

        @Override
        public int SetParam(int key, int value) {
            if (key == KEY_SAMPLE_RATE) {
                sample = value;
            }
            return 0;
        }

        @Override
        public int Init() {
            return Exit();
        }

        @Override
        public int SendData(short[] data, int length) {
            long sum = 0;
            for (int i = 0; i < length; i++) {
                sum += (long) data[i] * data[i];
                pending.write(data[i] & 0xff);
                pending.write((data[i] >> 8) & 0xff);
            }
            lastRms = length == 0 ? 0 : Math.sqrt((double) sum / length);
            if (state == 0 && lastRms >= SPEECH_RMS) {
                state = 1;
            } else if (state == 1) {
                silentSamples = lastRms >= SPEECH_RMS ? 0 : silentSamples + length;
                if (silentSamples * 1000 / sample >= END_SILENCE_MS) {
                    state = 2;
                }
            }
            return 0;
        }

        @Override
        public int Detect() {
            return state;
        }

        /** Hands out the audio received since the last call (16-bit little-endian). */
        @Override
        public int GetCallbackData(byte[] out, int length) {
            byte[] bytes = pending.toByteArray();
            int n = Math.min(length, bytes.length);
            System.arraycopy(bytes, 0, out, 0, n);
            pending.reset();
            return n;
        }
    }
}
