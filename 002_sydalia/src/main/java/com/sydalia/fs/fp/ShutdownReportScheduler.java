/*
 * Shuts the report service down when invoked through the server class interface. It logs, stops
 * the report scheduler, attaches to the "FS" server and stops its listeners, releases the
 * connection pools, prints a timestamp, and ends the JVM with status -1. The `finally` block also
 * calls `System.exit(-1)`, so the process terminates even if an earlier step throws.
 */
package com.sydalia.fs.fp;

import com.sydalia.fs.scheduler.RunReportScheduler;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.communication.PreciseServer;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Timestamp;
import java.util.Date;

public class ShutdownReportScheduler implements ServerClassInterface {

    private static Logger logger = LogService.loadLoggerUniqueComponent("com.sydalia.fs", "FS", "FP", null);

    public void serverClassFunction(ServerClassDataInterface myData) throws Exception {
        try {
            logger.info("2510041", "Stopping Foresight Report Scheduler.", null);
            RunReportScheduler.getInstance().stopScheduler();
            PreciseServer ps = new PreciseServer("FS");
            ps.attach();
            ps.stopListeners();
            logger.info("2510045", "Releasing the connection Pools.", null);
            ConnectionManager.getInstance().release();

            Timestamp sysdate = new Timestamp((new Date()).getTime());
            System.out.println("service stopped ... " + sysdate);
            System.exit(-1);
        }
        finally {
            System.exit(-1);
        }
    }
}
