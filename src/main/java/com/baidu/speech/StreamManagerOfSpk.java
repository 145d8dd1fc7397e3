package com.baidu.speech;

/**
 * The "of-spk" pipeline, which has no nodes in this SDK.
 */
public class StreamManagerOfSpk implements EventStream {
}
