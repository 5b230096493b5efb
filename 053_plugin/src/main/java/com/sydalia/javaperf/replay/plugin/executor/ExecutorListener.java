package com.sydalia.javaperf.replay.plugin.executor;

/**
 * This guy listens to an Executor
 */
public interface ExecutorListener {
    /**
     * Report current progress
     */
    public void executionUpdate(int completed, int total);

    /**
     * Indicate that there has been an error
     */
    public void executionError(String error);

    /**
     * Indicate we're finished
     */
    public void executionComplete(Executor source);
}
