package com.baidu.speech;

/**
 * The "dec" node of the event-stream pipeline: acknowledges start and stop and passes data on.
 */
public class EventStreamDec extends PassThroughEventStream {
}
