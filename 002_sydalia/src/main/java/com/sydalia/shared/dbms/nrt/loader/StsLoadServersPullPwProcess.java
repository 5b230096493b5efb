/*
 * Runs the scheduled pull of general data from all servers. runTask registers this task's job
 * group under its alarm id, runs the pull, and then clears the registration. StsLoaderPW.getLoader
 * finds the current job group by alarm id 73 for tables that are not correlation tables, so
 * loaders created during the pull record their job history in this group.
 */
package com.sydalia.shared.dbms.nrt.loader;

import com.sydalia.pw.scheduler.ReusableTask;
import com.sydalia.shared.dbms.jobHistory.CurrentInMemoryJobGroupsHolder;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobGroup;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.sts.StsPull;

/**
 * This task starts pulling data 
 * from servers
 */

public class  StsLoadServersPullPwProcess extends ReusableTask
{
	private final Logger logger = LogService.loadLogger("com.sydalia.shared.dbms.nrt.loader", null, "PW", "PWFP", null, null, false, null, null);

	/**
	 * StsLoaderPW.getAlarmId returns this for every non-correlation table. The alarmId passed to
	 * the constructor must equal it, or those loaders won't find this task's group.
	 */
	public static final int ALARM_ID = 73;


	public StsLoadServersPullPwProcess(int weekday, int hour, int mintues, int seconds,
							String timeUnits, int numUnits, int alarmId, String threadGroup, int timeout)
	{
		super(weekday, hour, mintues, seconds, timeUnits, numUnits, alarmId, threadGroup, timeout);
	}
	
	public void runTask()
	{
		try
		{
			CurrentInMemoryJobGroupsHolder.setCurrentJobGroup(m_alarmId, (InMemoryJobGroup) m_jobGroup);
			// pull from all servers
			StsPull.pullGeneralFromAllServers();
			CurrentInMemoryJobGroupsHolder.resetCurrentJobGroup(m_alarmId);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "2000331", null, null, e);
		}
	}
}
