package com.baidu.voicerecognition.android;

import java.io.InputStream;

/**
 * Holds the app's external audio source, which the recogniser reads instead of the microphone
 * when the config names getExtSource() as its input.
 */
public class VoiceRecognitionClient {
    /**
     * Static, so one source serves the whole process; null until setExtSource is called.
     */
    private static InputStream sExtSource;

    public static void setExtSource(InputStream in) {
        sExtSource = in;
    }

    public static InputStream getExtSource() {
        return sExtSource;
    }
}
