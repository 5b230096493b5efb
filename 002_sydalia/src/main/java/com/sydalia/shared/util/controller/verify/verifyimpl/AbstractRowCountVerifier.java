/*
 * Base for verifiers that fail when a table's row count exceeds a threshold. init reads the table
 * name, pool and threshold, then asks the subclass to build the query once. doTest runs that query
 * on a pooled connection, reads the first column of the first row as the count, and compares it
 * with the threshold. Either a message from the subclass or the caught exception is stored under
 * LOOKUP_ERROR.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.string.EnhancedString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public abstract class AbstractRowCountVerifier extends AbstractVerifier {

    private String m_tableName;
    private String m_pool;
    private long m_maxRowsThreshold;

    /**
     * Built once in init and reused by every doTest call.
     */
    private String m_query;

    
    protected String getPool(){
        return m_pool;
    }

    protected String getTableName(){
        return m_tableName;
    }
    protected long getMaxRowsThreshold(){
        return m_maxRowsThreshold;
    }
	
	
    /* (non-Javadoc)
     * @see com.sydalia.shared.util.controller.verify.Verifier#init(com.sydalia.api.sharedutil.configuration.Conf)
     */
    public void init(Conf configuration) throws Exception {
        super.init(configuration);
        // Upper-cased here, so both buildQuery and the TABLE_NAME status value see the normalised
        // name.
        m_tableName = EnhancedString.upper(configuration.getString("table-name"));
        m_pool = configuration.getString("connection-pool");
        m_maxRowsThreshold = configuration.getLong("max-rows-threshold");

        // Runs after the three fields are set, so a subclass's buildQuery can rely on the getters.
        m_query = buildQuery();
        
    }

    protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception {

        ConnectionManager cm = null;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String errorMsg = null;

        // Set before the query, so it is present whether the test passes, fails or throws.
        status.put("TABLE_NAME", m_tableName);
        try {
            cm = ConnectionManager.getInstance();
            long rowsCount = 0;
            con = cm.getConnection(m_pool);

            pstmt = con.prepareStatement(m_query);
            rs = pstmt.executeQuery();
            // Assumes the query returns at least one row whose first column is the count.
            rs.next();
            rowsCount = rs.getLong(1);
            // The limit is inclusive. With a threshold of 100, a count of 100 passes and 101
            // fails.
            if (rowsCount <= m_maxRowsThreshold) {
                return true;
            }
            else {
                errorMsg = BuildErrorMsg(rowsCount);
                status.put("LOOKUP_ERROR",errorMsg);
                return false;
            }
        }
        catch (Exception ex) {
            errorMsg = "Returned error: " + ex;
            // Stores the exception object under the same key used for the over-threshold message,
            // and reports failure instead of throwing.
            status.put("LOOKUP_ERROR",ex);
            return false;
        } finally {
            if (rs != null) {
                // Close errors are ignored so that the connection is still returned to the pool
                // below.
                try { rs.close(); } catch (Exception e) { }
            }
            if (pstmt != null) {
                try { pstmt.close(); } catch (Exception e) { }
            }
            if(cm != null) {
                    // Runs only when the manager was obtained. It returns the connection to the
                    // same pool it came from.
                    cm.freeConnection(m_pool, con);
            }
        }
    }

    protected abstract String buildQuery();
    protected abstract String BuildErrorMsg(long rowsCount);
    /**
     * Declared for subclasses but not called by this class.
     */
    protected abstract String BuildStatusMsg(long rowsCount);
}
