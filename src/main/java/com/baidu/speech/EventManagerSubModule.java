package com.baidu.speech;

/**
 * A module (mic, vad, decoder) that reports its "prefix.event" messages to its owner through the
 * message pool; a null owner detaches it.
 */
public interface EventManagerSubModule extends EventManager {
    /**
     * With a null owner, the module's events reach no one.
     */
    void setOwner(EventManager owner);
}
