package com.baidu.speech;

/**
 * A node of the event-stream pipeline (mic, vad, dec, ...), bound into a StreamManager.
 */
public interface EventStream {
}
