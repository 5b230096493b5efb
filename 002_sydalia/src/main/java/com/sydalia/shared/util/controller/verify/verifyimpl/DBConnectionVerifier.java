package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DBConnectionVerifier extends AbstractVerifier {

    
    /**
     * Only whether the query runs matters. Its results are never read.
     */
    protected String m_query;
    protected String m_pool;
    
    /* (non-Javadoc)
     * @see com.sydalia.shared.util.controller.verify.Verifier#init(com.sydalia.api.sharedutil.configuration.Conf)
     */
    public void init(Conf configuration) throws Exception{
        super.init(configuration);
        m_query = configuration.getString("query");
        m_pool = configuration.getString("connection-pool");
    }
    
    /* (non-Javadoc)
     * @see com.sydalia.shared.util.controller.verify.AbstractVerifier#doTest(com.sydalia.shared.util.controller.report.RuleStatus)
     */
    protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception {

        boolean result = false;
        // Set before the installation check, so it is reported even when the check is skipped.
        status.put("CONNECTION_POOL", m_pool);
        //if this is not pw, don't need to do anything   
        if (!RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb()) {
            return true;
        }
        // now, do the query..
        ConnectionManager cm = null;
        Connection con = null;
        Statement stmt = null;
       
        try {
                cm = ConnectionManager.getInstance();
                con = cm.getConnection(m_pool);
                stmt = con.createStatement();
                // Per JDBC, closing the Statement in the finally block also closes this unread
                // ResultSet.
                stmt.executeQuery(m_query);
                result = true;
        }
        catch(Exception x){
        	status.put("DB_ERROR", x);
            // Rethrown after recording instead of returning false, so the exception reaches the
            // caller.
            throw x;
        }
        finally{
            if(stmt != null) {
                try{
                    stmt.close();
                }
                catch(SQLException ignored) {}
            }
            // Runs only when the manager was obtained. con may still be null if getConnection
            // failed.
            if( cm != null)
                    cm.freeConnection(m_pool, con);
        }
		// True only when executeQuery completed without throwing.
		return result;
    }
}
