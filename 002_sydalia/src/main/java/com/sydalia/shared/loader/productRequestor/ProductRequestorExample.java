/*
 * A ProductRequestor whose request step runs a ProductLoaderExample load process directly instead
 * of sending anything to a remote service. runTask in the base class opens the job history, calls
 * productRequestor, and marks the job failed if the loader throws.
 */
package com.sydalia.shared.loader.productRequestor;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.loader.LoaderException;
import com.sydalia.shared.loader.productDirectLoad.ProductLoaderExample;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.SQLException;

/**
 * Example product requestor that runs ProductLoaderExample.
 */
public class ProductRequestorExample extends ProductRequestor {
	
	@Override
	public void productRequestor() throws ConnectionPoolException, SQLException, PssInternalException, LoaderException {
        // Passes this task's job group to the loader together with false and null; any exception
        // from runLoadProcess reaches runTask.
        ProductLoaderExample loader = new ProductLoaderExample(false, m_jobGroup, null);
        loader.runLoadProcess();
	}

	/**
	 * Leaves the base default of false for the direct-load flag, and the timeout is stored but not
	 * used by this class.
	 */
	public ProductRequestorExample(int instanceId,
            				  String installCode,
                              String productCode,
                              String technology,
                              String server,
                              String instanceName,
    						  int alarmId, String threadGroup, JobGroup jg, 
    						  int timeout) {
		super(instanceId ,installCode, productCode, technology, server, instanceName, alarmId, threadGroup, jg, timeout);
	}

	/**
	 * Builds a new instance typed as the base class, passing every argument through without
	 * checking it.
	 */
	public static ProductRequestor productRequestorFactory(int instanceId,
                                                           String installCode,
                                                           String productCode,
                                                           String technology,
                                                           String server,
                                                           String instanceName,
                                                           int alarmId, String threadGroup, JobGroup jg, 
                                                           int timeout) {
		
		return new ProductRequestorExample(instanceId, installCode, 
                                      productCode, technology,server, instanceName, alarmId, threadGroup, jg, timeout);
	}
}
