package com.baidu.speech;

/**
 * Receives the events of an EventManager: a name such as "asr.partial", its JSON params and an
 * optional data buffer.
 */
public interface EventListener {
    /**
     * data may be null; offset and length bound the part of it that belongs to this event.
     */
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
