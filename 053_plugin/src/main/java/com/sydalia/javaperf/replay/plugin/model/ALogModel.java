package com.sydalia.javaperf.replay.plugin.model;

import com.sydalia.javaperf.replay.plugin.ThreadAction;

import java.io.IOException;
import java.util.List;

/**
 * This interface specifies the a_logger model
 */
public interface ALogModel {
    /**
     * The start-time the file was opened
     */
    public long getStartTime();

    /**
     * The end-time the file was closed
     */
    public long getEndTime();

    /**
     * The JVM ID that generated the a_logger file
     */
    public String getJvmID();

    /**
     * The number of threads
     */
    public int getThreadCount();

    /**
     * The name of the threads in the file
     */
    public List getThreadNames();

    /**
     * The number of actions
     */
    public int getActionCount();

    /**
     * Reset the action pointer back to the beginning
     */
    public void reset();

    /**
     * The next action
     */
    public ThreadAction getNextAction() throws IOException;
}
