package com.baidu.speech;

/**
 * The "ply" node of the event-stream pipeline: acknowledges start and stop and passes data on.
 */
public class EventStreamPly extends PassThroughEventStream {
}
