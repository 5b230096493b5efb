package com.sydalia.javaperf.lib.event;

/**
 * Heartbeat event sent by JVM to signify uptime.
 */
public class HeartbeatEvent extends Event {
    /**
     * Carries no data; receiving this type is the signal itself.
     */
    private static final long serialVersionUID = 1L;
}
