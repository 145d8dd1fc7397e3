// Stand-in for the native EASR engine's factory, which cannot be had: makeJni gives a Java
// implementation whose audio segmentation detects speech from the audio's energy, whose keyword
// decoder and wake-up find no words (there is no model), and which accepts any grammar and
// resource file.
package com.baidu.speech.easr;

public class EasrFactory {

    public static EasrNativeJniInterface makeJni() {
        return new EasrNativeJniInterface() {
            private final AudioSeg seg = new AudioSeg();

            @Override
            public int AudioSegFree() {
                seg.reset();
                return 0;
            }

            @Override
            public int AudioSegInitial(String resFile, int mode) {
                seg.reset();
                return 0;
            }

            @Override
            public String AudioSegDetect(short[] data, int length, boolean end) {
                return seg.detect(data, length, end);
            }

            @Override
            public int KWSSetParam(int key, int value) {
                return 0;
            }

            @Override
            public int KWSInitial(String grammar, String resFile, String extra, int mode) {
                return 0;
            }

            @Override
            public int KWSReset(int[] scenes, int length) {
                return 0;
            }

            @Override
            public int KWSFree() {
                return 0;
            }

            @Override
            public int KWSDecode(short[] data, int length, byte[] out, boolean end) {
                return 0;
            }

            @Override
            public int SetSampleRateMode(int mode) {
                return easrNativeJni.SetSampleRateMode(mode);
            }

            @Override
            public int WakeUpFree() {
                return easrNativeJni.WakeUpFree();
            }

            @Override
            public int WakeUpInitial(String words, String resPath, int mode) {
                return easrNativeJni.WakeUpInitial(words, resPath, mode);
            }

            @Override
            public int WakeUpDecodeByte(byte[] data, int length, byte[][] out, int max, boolean end) {
                return easrNativeJni.WakeUpDecodeByte(data, length, out, max, end);
            }
        };
    }

    /** Energy segmenter at 16 kHz: speech starts at the first loud frame, ends after 800 ms quiet. */
    static class AudioSeg {
        static final double SPEECH_RMS = 500;
        static final int RATE = 16000;
        static final int END_SILENCE = RATE * 800 / 1000;
        static final int NO_SPEECH_TIMEOUT = RATE * 5;

        long pos;
        long start = -1;
        long end = -1;
        long silent;

        void reset() {
            pos = 0;
            start = -1;
            end = -1;
            silent = 0;
        }

        String detect(short[] data, int length, boolean last) {
            long sum = 0;
            for (int i = 0; i < length; i++) {
                sum += (long) data[i] * data[i];
            }
            boolean loud = length > 0 && Math.sqrt((double) sum / length) >= SPEECH_RMS;
            if (start < 0 && loud) {
                start = pos;
            } else if (start >= 0 && end < 0) {
                silent = loud ? 0 : silent + length;
                if (silent >= END_SILENCE || last) {
                    end = pos + length - silent;
                }
            }
            pos += length;
            if (start < 0 && pos >= NO_SPEECH_TIMEOUT) {
                return "-4 -1";
            }
            String r = start + " " + end;
            if (end >= 0) {
                start = -1;
                end = -1;
                silent = 0;
            }
            return r;
        }
    }
}
