/*
 * A Runnable that runs WarehouseIVP's collection steps and then its display steps against the "pw"
 * database. It does so only when the database uses partitions, its pool type is "mssql" and its
 * pool version starts with "10". Any failure is logged, and the connection is freed in the finally
 * block.
 */
package com.sydalia.pw.verify;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;

public class WarehouseIVPScheduler implements Runnable {

    private static Logger logger = LogService.loadLogger("com.sydalia.pw.verify", null, "PW", "FP", null, null, false, null);

    @Override
    public void run() {
        ConnectionManager cm = null;
        Connection con = null;
        try {
            cm = ConnectionManager.getInstance();
            con = cm.getConnection("pw");
            String dbType = cm.getPoolAttribute("pw", "type");

            // Only when the PW uses partitions
            if (!cm.isPWUsePartitions(con)) {
                // These early returns sit inside the try, so finally still frees the connection.
                return;
            }

            // This code should be used only for MSSQL
            if (!dbType.equals("mssql")) {
                return;
            }

            // Only for MSSQL versions starting with "10"
            String mssqlDBVersion = ConnectionManager.getInstance().getPoolAttribute("pw", "version");
            if (!mssqlDBVersion.startsWith("10")) {
                return;
            }

            WarehouseIVP ivp = new WarehouseIVP();

            ivp.collectHeavyStatements();
            ivp.collectRecompiledStatements();
            ivp.collectExcessiveCompilations();
            ivp.collectBufferDescriptors();
            ivp.collectLocks();
            ivp.collectDeadlocks();
            ivp.collectDbErrors();

            ivp.displayDBErrors();
            ivp.displayDeadlocks();

            ivp.displaySQLServerAndSystemMemoryStatus();
            ivp.displayMissingIndexes();
            ivp.displayBufferCachePressure();
            ivp.displayHeavyStatements();
            ivp.displayRecompiledStatements();
            ivp.displayExcessiveCompilations();
            
        } catch (Throwable t) {
            String results = "Failed to run the WarehouseIVPScheduler";
            logger.log(Level.FINE, "2050037", "%s", new Object[]{results}, new Object[]{t});
            return;
        } 
        finally {
        	// The connection and the manager instance are both released whenever getInstance
        	// succeeded.
        	if(cm != null) {
        		cm.freeConnection("pw", con);
        		cm.release();
        	}
        }

    }
}
