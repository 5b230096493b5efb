/*
 * Callbacks a transport invokes on connect, for each received event, and on disconnect.
 */
package com.sydalia.javaperf.lib.event;

/**
 * Event propagation interface.
 */
public interface EventSink {
    void sourceConnected(HelloEvent hello);
    void receiveEvent(Event event);
    void sourceDisconnect();
}
