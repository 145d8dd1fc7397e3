package com.baidu.speech;

/**
 * The "spk" node of the event-stream pipeline: acknowledges start and stop and passes data on.
 */
public class EventStreamSpk extends PassThroughEventStream {
}
