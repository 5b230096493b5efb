package com.sydalia.shared.loader.productRequestor;

import com.sydalia.pw.scheduler.DisposableTask;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.loader.LoaderException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.SQLException;

/**
 * Base task that requests data from a product and records the job history.
 */
public abstract class ProductRequestor extends DisposableTask {
    /**
     * The logger belongs to each instance, and every subclass writes to the
     * "com.sydalia.pw.loader" category.
     */
    protected Logger logger = LogService.loadLogger("com.sydalia.pw.loader", null, "PW", "FP", null, null, false, null);
    
    protected int m_instanceId = 0;
    protected String m_installCode = null;
    protected String m_productCode = null;
    protected String m_technology = null;
    protected String m_server = null;
    protected String m_instanceName = null;
    /**
     * Left at 0 unless a load handler set it, or the job failed after a job history was created.
     */
    long jhId = 0;
    private JobHistory jh = null;
    boolean isAllEndedOk = false;
    /**
     * -1 means the requestor's default timeout is kept.
     */
    protected int m_timeout = -1;

	protected boolean m_directLoad = false; 
    
	public ProductRequestor(int instanceId,
            				String installCode,
                            String productCode,
                            String technology,
                            String server,
                            String instanceName,
                            int alarmId, String threadGroup, JobGroup jg,
                            int timeout) {
		super(alarmId, threadGroup, jg);
		m_instanceId = instanceId;
		m_installCode = installCode;
		m_productCode = productCode;
		m_technology = technology;
		m_server = server;
		m_instanceName = instanceName;
        m_timeout = timeout;
	}

	public abstract void productRequestor() throws ConnectionPoolException, SQLException, PssInternalException, LoaderException;

	/**
	 * @see com.sydalia.pw.scheduler.DisposableTask#runTask()
	 */
	public void runTask()  {
        // A new job history is opened for each run and finished only if productRequestor returns
        // normally, which counts as ended ok unless productRequestor reports otherwise. Any
        // exception marks it failed instead. runTask itself never throws.
        try {
            jh = m_jobGroup.getNewJobHistory(m_instanceId, "PRODUCT REQUEST", "LOAD");
            isAllEndedOk = true;
			productRequestor();
	        jh.finishJob();            
        } catch (Exception e) {
            try {
                // jh can be null here when getNewJobHistory itself threw.
                if (jh != null) {
                    jh.updateJobFailed(e.getMessage());
                    jhId = jh.getJobId();
                }
                isAllEndedOk = false;
                logger.log(Level.SEVERE, "2000015", null, null, e);
            } catch (Exception e1) {
                logger.log(Level.SEVERE, "2000016", null, null, e1);
            }
        }
	}

	public boolean isAllEndedOk() {
		return isAllEndedOk;
	}

    public long getJobHistoryID() {
        return jhId;
    }

}
