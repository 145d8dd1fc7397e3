package com.baidu.speech;

/**
 * The "net" node of the event-stream pipeline: acknowledges start and stop and passes data on.
 */
public class EventStreamNet extends PassThroughEventStream {
}
