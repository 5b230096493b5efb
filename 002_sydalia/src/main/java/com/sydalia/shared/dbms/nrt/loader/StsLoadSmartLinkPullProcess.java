/*
 * Runs the scheduled correlation pull. runTask registers this task's job group under its alarm id
 * before StsPull.pullCorrelation and clears it afterwards. Correlation-table loaders created by
 * StsLoaderPW.getLoader look up alarm id 74, so they record their history in this group.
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
 * This task starts
 * the correlation pull
 */

public class  StsLoadSmartLinkPullProcess extends ReusableTask
{
	private final Logger logger = LogService.loadLogger("com.sydalia.shared.dbms.nrt.loader", null, "PW", "PWFP", null, null, false, null, null);

	/**
	 * StsLoaderPW.getAlarmId returns this for correlation tables. The alarmId given to the
	 * constructor must match it for that lookup to find this task's group.
	 */
	public static final int ALARM_ID = 74;

	public StsLoadSmartLinkPullProcess(int weekday, int hour, int mintues, int seconds,
							String timeUnits, int numUnits, int alarmId, String threadGroup, int timeout)
	{
		super(weekday, hour, mintues, seconds, timeUnits, numUnits, alarmId, threadGroup, timeout);
	}
	
	public void runTask()
	{
		try
		{
			logger.fine("correlation pull job starting");
			
			InMemoryJobGroup imjg = (InMemoryJobGroup)m_jobGroup;
			CurrentInMemoryJobGroupsHolder.setCurrentJobGroup(m_alarmId, imjg);
			logger.fine("correlation pull actual pull starting");
			StsPull.pullCorrelation();
			logger.fine("correlation pull actual pull complete");
			CurrentInMemoryJobGroupsHolder.resetCurrentJobGroup(m_alarmId);
			logger.fine("correlation pull job complete");
		}
		catch(Exception e)
		{
			// Any failure is logged under the same message code as the server pull task and is not
			// rethrown.
			logger.log(Level.SEVERE, "2000331", null, null, e);
		}
	}
}
