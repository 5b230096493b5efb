package com.sydalia.javaperf.lib.smartlink;

import com.sydalia.javaperf.bootstrap.util.AggIntervalTaskThread;

public class SmartlinkThread extends AggIntervalTaskThread {

    SmartlinkData data = null;

    public SmartlinkThread(SmartlinkData data) {
        super("SmartlinkThread");
        this.data = data;
        // The thread starts as soon as it is constructed.
        start();
    }

  /**
   * called for every time slice
   */
    public void aggIntervalAction(long aggTime) {
	// Holding the data lock makes writing leftovers and resetting the slice start one step for
	// other code that locks the same data.
	synchronized(data) {
        SmartlinkManager smartlinkManager = SmartlinkManager.getInstance();
        // Active transactions are flushed and split info added before the new slice start is set.
        if(smartlinkManager.getWriteActiveTransactions()) {
            smartlinkManager.writeLeftovers();
            smartlinkManager.addSplitInfo();
        }
        data.setNewStartTime(aggTime);
        SmartlinkManager.getInstance().endTimeslice();
	}
    }

  /**
   * the smartlink sleeps according to the aggInterval.
   */
    public long getAggInterval() {
        return SmartlinkManager.getInstance().getUpdateAggInterval();
    }

  // If smartlink is not enabled, don't need to do anything.
    public boolean isRunning() {
        return SmartlinkManager.isColoringEnabled();
    }
}
