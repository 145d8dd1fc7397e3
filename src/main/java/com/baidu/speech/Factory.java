/*
 * Maps a type name to a new event stream; unknown names and "of-wp" give null.
 */
package com.baidu.speech;

public class Factory {
    public interface Listener {
    }

    /**
     * The of-tts and of-spk managers are returned directly, while every other match goes through
     * es.
     */
    public static EventStream create(String type) {
        // Stays null when no branch assigns it.
        AbsEventStream es = null;
        if ("mic".equals(type)) {
            es = new EventStreamMic();
        } else if ("vad".equals(type)) {
            es = new EventStreamVad();
        } else if ("dec".equals(type)) {
            es = new EventStreamDec();
        } else if ("ply".equals(type)) {
            es = new EventStreamPly();
        } else if ("spk".equals(type)) {
            es = new EventStreamSpk();
        } else if ("bv32".equals(type)) {
            es = new EventStreamBv32();
        } else if ("net".equals(type)) {
            es = new EventStreamNet();
        } else if ("wp".equals(type)) {
            es = new EventStreamWp();
        } else if ("of-asr".equals(type)) {
            es = new StreamManagerOfAsr();
        } else if ("of-wp".equals(type)) {

        } else if ("of-tts".equals(type)) {
            return new StreamManagerOfTts();
        } else if ("of-spk".equals(type)) {
            return new StreamManagerOfSpk();
        }
        return es;
    }
}
