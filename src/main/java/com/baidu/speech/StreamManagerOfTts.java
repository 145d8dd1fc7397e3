package com.baidu.speech;

/**
 * The "of-tts" pipeline, which has no nodes in this SDK.
 */
public class StreamManagerOfTts implements EventStream {
}
