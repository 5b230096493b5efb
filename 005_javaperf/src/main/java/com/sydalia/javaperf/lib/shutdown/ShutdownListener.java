package com.sydalia.javaperf.lib.shutdown;

/**
 * Told by the ShutdownManager when the agent shuts down.
 */
public interface ShutdownListener
{
    /**
     * Runs this listener's own cleanup once the ShutdownManager reports shutdown.
     */
    public void performShutdown();
}
