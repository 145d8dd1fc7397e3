package com.baidu.speech;

/**
 * A speech engine driven by named commands ("asr.start", "asr.stop", ...) whose results come back
 * to the registered listeners as events.
 */
public interface EventManager {
    /**
     * params is a JSON string; offset and length select the slice of data sent.
     */
    void send(String name, String params, byte[] data, int offset, int length);

    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);
}
