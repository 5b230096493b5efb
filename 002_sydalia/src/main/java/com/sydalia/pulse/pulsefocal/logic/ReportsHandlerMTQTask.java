package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulseInfra.multiThreads.mtq.Bulk;
import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQTask;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.data.Inserter;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.pulse.pulsefocal.xml.Elements;

import java.util.Iterator;

public class ReportsHandlerMTQTask extends MTQTask {
    ReportsHandler m_rh;
    Object rhTasksLock;
    final long SLEEP_TIME_BETWEEN_TWO_RETRIES = 5000;

    public ReportsHandlerMTQTask(ReportsHandler rh) {
        super();
        m_rh = rh;
        rhTasksLock = m_rh.getRhTasksLock();
    }

    public void handle(Bulk bulk) {
        /* We got to the point of handling something, thus the Q has room for us*/
        FocalController.setReportsHandlerQueueStatus("QUEUE_AVAILABLE");

        if (FocalController.rLogger.finestActive())
            FocalController.rLogger.finest("3570096: in handle of RHMTQTask");
        // Renames the pool thread on every bulk.
        Thread.currentThread().setName("Reports Handler Worker Thread");
        boolean sleepFlag = false;
        // Polls every 5 seconds while RequestHandler.lockFlag is set, and logs once when it
        // clears.
        while (RequestHandler.lockFlag) {
            sleepFlag = true;
            FocalController.rLogger.log(4, "3560060", new Object[] {"5"});
            try {
                Thread.sleep(SLEEP_TIME_BETWEEN_TWO_RETRIES);
            } catch (InterruptedException ine) {
                FocalController.rLogger.finer("3560061: Error in the Inserter process", ine);
            }
        }
        if (sleepFlag)
            FocalController.rLogger.log(4, "3560062");

        // first make sure that database is up and insertion of samples succeeded
        // in the last iteration
        if (FocalController.getDbStatus().equalsIgnoreCase("DOWN") ||
            FocalController.getInsertionStatus().equalsIgnoreCase("FAIL")) {
            FocalController.rLogger.log(2, "3570097");

            // Waits on the shared lock, waking on notify or after the retry interval, and keeps
            // waiting while the database is still reported down or insertion failing.
            synchronized (rhTasksLock) {
                do {
                    try {
                        rhTasksLock.wait(SLEEP_TIME_BETWEEN_TWO_RETRIES);
                    } catch (InterruptedException ex) {}
                } while (FocalController.getDbStatus().equalsIgnoreCase("DOWN") ||
                         FocalController.getInsertionStatus().equalsIgnoreCase("FAIL"));
            }
        }
        // read the Bulk
        long currentTime = Util.getCurrentTime();
        Iterator<?> bulkIterator = bulk.iterator();
        Elements report;
        // first update historical data for all elements in the bulk
        while(bulkIterator.hasNext()) {
            report = (Elements)bulkIterator.next();
            try {
                Nodes.updateHistory(report, currentTime);
            } catch (Exception mgaException) {
                if (FocalController.rLogger.finerActive())
                FocalController.rLogger.log(6, "3570098:" +
                            " Reports Handler failed to Update historical data for Sample in the MGA ", mgaException);
            }
        }
        // write reports to DB
        Inserter inserter = new Inserter(Util.reportsHandlerMaxBatchSize, Util.reportsHandlerNumberOfRetries);
        int inserterStatus = inserter.handle(bulk);

        // now do the node's update if insertion succeeded
        switch (inserterStatus) {
            // Samples are applied to nodes only after a successful database insert.
            case 0: // SUCCESS:
                if (FocalController.rLogger.finestActive())
                    FocalController.rLogger.finest("3570099:" +
                                                   " Reports Handler Insertion success.");
                FocalController.setInsertionStatus("SUCCESS");
                bulkIterator = bulk.iterator();
                while(bulkIterator.hasNext()) {
                    report = (Elements)bulkIterator.next();
                    try {
                        Nodes.updateSample(report);
                    } catch (Exception mgaException) {
                        if (FocalController.rLogger.finerActive())
                            FocalController.rLogger.finer("3570100: Reports Handler failed to Update Sample in the MGA :", mgaException);
                    }
                }
                break;

            case 1: // INSERTER_FAILED:
                FocalController.setInsertionStatus("FAIL");
                // return bulk to queue
                m_rh.addReports(bulk, true);
                break;

            case 2: // DATABASE_DOWN:
                FocalController.setDbStatus("DOWN");
                // return bulk to queue
                m_rh.addReports(bulk, true);
                break;

            // After the maximum number of retries the bulk is dropped, with only a level-3 log.
            case 3: // MAX_BULK_RETRIES
                FocalController.rLogger.log(3, "3570101");
                break;
        }
    }
}
