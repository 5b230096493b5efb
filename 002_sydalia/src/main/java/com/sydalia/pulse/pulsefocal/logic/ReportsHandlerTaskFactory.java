/*
 * Supplies the queue manager with worker tasks: each call creates a new ReportsHandlerMTQTask
 * bound to the same ReportsHandler, so every task shares its lock.
 */
package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQTask;
import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQTaskFactory;

public class ReportsHandlerTaskFactory implements MTQTaskFactory {
    protected ReportsHandler m_rh;

    public ReportsHandlerTaskFactory(ReportsHandler rh) {
        super();
        m_rh = rh;
    }

    public MTQTask getMTQTask() {
        return new ReportsHandlerMTQTask(m_rh);
    }
}
