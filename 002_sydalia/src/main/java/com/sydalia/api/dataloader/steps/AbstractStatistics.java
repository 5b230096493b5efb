/*
 * Keeps optional timing statistics in a TimeDebugHolder and writes them to the statistics log when
 * a loop-debug event arrives. Subclasses call init with a name to create the holder; until then
 * the start, stop, debug-data and loop-debug calls do nothing. printToLog writes only when FINE
 * tracing is on for the statistics context and the holder reports a change.
 */
package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.topic.LoopDebugTopicInterface;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.utilities.LoggerContextInterface;
import com.sydalia.api.dataloader.utilities.TimeDebugHolder;
import com.sydalia.api.sharedutil.utilities.Logger;

public abstract class AbstractStatistics implements LoopDebugTopicInterface {

    protected TimeDebugHolder tdh = null;

    protected void init(String classname) {
        tdh = new TimeDebugHolder(classname);
    }

    public void doLoopDebug(Object obj) throws TopicException {
        if (tdh != null) {
            printToLog();
        }
    }

    public void startDebugHolder() {
        if (tdh != null) {
            tdh.setServiceStart();
        }
    }

    public void stopDebugHolder() {
        if (tdh != null) {
            tdh.setServiceEnd();
        }
    }

    public String getDebugData() {
        if (tdh != null) {
            return tdh.toString();
        }
        return null;
    }

    protected boolean isLoggerEnabled() {

        return Logger.isLoggerLevelEnabled(LoggerContextInterface.DL_STATISTICS, Logger.FINE);
    }

    protected void printToLog() {
        if (isLoggerEnabled() && tdh.isChanged()) {
            String strTmp = getDebugData();
            if (strTmp != null) Logger.trace(LoggerContextInterface.DL_STATISTICS,Logger.FINE, strTmp);
            // Clearing the flag means the next loop-debug event logs only if the holder changed
            // again, so an idle holder is not logged repeatedly.
            tdh.setChanged(false);
        }
    }

    /**
     * is changed since last call.
     */
    public boolean isChanged () {
         return tdh.isChanged();
     }

}
