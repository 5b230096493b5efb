package com.sydalia.infra.sts.core.collector;

/**
 * Responsible for sending data from Sts unit to remote STS server.<br>
 * In case of failure it keeps the data in backup files, for re-injection later on.<br>
 * Injection of data occurs per STS unit (entity instance id, timeslice, table name)<br>
 * This class is responsible for smartlink tables.<br>
 */
public class StsSmartlinkDataInjector extends StsDataInjector
{

	/**
	 * Constructor
	 * @param p_table
	 * @param p_columns
	 */
	public StsSmartlinkDataInjector(String p_table, String[] p_columns)
	{
		// Table and column list are kept unchanged by the base class.
		super(p_table, p_columns);
	}

	/**
	 * on backup - smartlink constant folder
	 */
	protected String getBackupFolder()
	{
		// Smartlink units that fail to send are written to this folder instead of the general one.
		return "./infra/sts/backup/smartlink";
	}

	/**
	 * STS queue type for smartlink
	 */
	protected StsQueueType getQueueType()
	{
		// Tells the receiver which queue the smartlink data goes to.
		return StsQueueType.SMARTLINK;
	}

}
