/*
 * Owns the multi-threaded queue that takes bulks of reports and hands each bulk to a worker task.
 * init must run before addReports or shutdown, because it builds the MTQManager from Util
 * settings, with urgent support on and a task factory bound to this handler. addReports records in
 * FocalController whether the queue accepted the bulk. Workers set that status back to
 * QUEUE_AVAILABLE when they start handling a bulk.
 */
package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulseInfra.multiThreads.mtq.Bulk;
import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQConfig;
import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQManager;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.util.PssException;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.shared.util.time.PsDateFormat;

public class ReportsHandler {
    /**
     * new String gives a distinct object rather than the interned literal, so only holders of
     * getRhTasksLock share this lock. Workers wait on it while the database is down.
     */
    protected Object rhTasksLock = new String("Reports Handler Lock");
    protected MTQManager m_mtqManager;

    public MTQManager getMtqManager() {
        return m_mtqManager;
    }

    public void setMtqManager(MTQManager mtqManager) {
        m_mtqManager = mtqManager;
    }

    public void init() throws PssException {
        try {
            int maxElements = Util.reportsHandlerMTQmaxElements;
            boolean urgentSupport = true;
            int regularBulkSize = Util.reportsHandler_regular_bulk_size;
            long regularBulkTimeout = Util.reportsHandler_regular_bulk_timeout;
            int regularThreadPoolLimit = Util.reportsHandler_regular_threads_number;
            int urgentBulkSize = Util.reportsHandler_urgent_bulk_size;
            long urgentBulkTimeout = Util.reportsHandler_urgent_bulk_timeout;
            int urgentThreadPoolLimit = Util.reportsHandler_urgent_threads_number;
            MTQConfig mtqConfig = new MTQConfig(
                                  maxElements,
                                  urgentSupport,
                                  regularBulkSize,
                                  urgentBulkSize,
                                  regularBulkTimeout,
                                  urgentBulkTimeout,
                                  regularThreadPoolLimit,
                                  urgentThreadPoolLimit);

                ReportsHandlerTaskFactory reportsHandlerTaskFactory = new ReportsHandlerTaskFactory(this);
                m_mtqManager = new MTQManager(mtqConfig, reportsHandlerTaskFactory);
            return;
        } catch (Exception e){
                // Any setup failure becomes PssException 96002, carrying the cause's message.
                throw new PssException(
                96002,
                "RequestHandler:init ",
                "Error initializing Alerts FocalPoint Reports Handler:" + e.getMessage());
        }
    }

    public boolean addReports(Bulk bulk, boolean urgent){
        try {
            FocalController.rLogger.finer("3570094: adding report with is_urgent = " + urgent + " at " + PsDateFormat.format(Util.getCurrentTime()));
            // Any exception from handle is treated as a full queue, so the caller gets false
            // instead of an exception.
            m_mtqManager.handle(bulk, urgent);
            FocalController.setReportsHandlerQueueStatus("QUEUE_AVAILABLE");
            return true;
        }
        catch (Exception ex) {
            /* The insertion queue seems to be full. */
            String status = FocalController.getReportsHandlerQueueStatus();
			if (status == "QUEUE_AVAILABLE")
                // alert only if this is a status change.
                FocalController.rLogger.log(3, "3570095");

            // Workers also call addReports with urgent set to true to requeue a bulk after a
            // failed insert, so those retries can set this status too.
            FocalController.setReportsHandlerQueueStatus("QUEUE_FULL");

			return false;
		}
    }

    public void shutdown() throws PssException {
        try {
            // Errors from clearing or stopping the queue become PssException 96003.
            m_mtqManager.clear();
            m_mtqManager.shutdown();
        } catch (Exception e){
                throw new PssException(
                96003,
                "RequestHandler:shutdown ",
                "Error shuting down Alerts FocalPoint Reports Handler:" + e.getMessage());
        }
    }

    public Object getRhTasksLock() {
        return rhTasksLock;
    }
}
