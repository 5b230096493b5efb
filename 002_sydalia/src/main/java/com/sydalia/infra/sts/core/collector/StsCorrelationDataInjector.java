package com.sydalia.infra.sts.core.collector;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Responsible for sending data from Sts unit to remote STS server.<br>
 * In case of failure it keeps the data in backup files, for re-injection later on.<br>
 * Injection of data occurs per STS unit (entity instance id, timeslice, table name)<p>
 * This class is responsible for CORRELATION tables.<br>
 */
public class StsCorrelationDataInjector extends StsDataInjector
{
	/**
	 * Constructor
	 * @param table
	 * @param columns
	 */
	public StsCorrelationDataInjector(String table, String[] columns)
	{
		// Table and column list are kept unchanged by the base class.
		super(table, columns);
	}
	
	/**
	 * correlation constant backup folder
	 */
	protected String getBackupFolder() throws PssInternalException
	{
		// Correlation units that fail to send are written to this folder instead of the general
		// one.
		return "./infra/sts/backup/correlation";
	}
	
	/**
	 * STS queue type for Correlations
	 */
	protected StsQueueType getQueueType()
	{
		// Tells the receiver which queue the correlation data goes to.
		return StsQueueType.CORRELATION;
	}
}
