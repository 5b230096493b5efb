/*
 * Runs one automatic repair pass on a pooled "pw" connection: a job group is produced,
 * Maintain.autoRepair is called with it, and then the group's end time is updated.
 */
package com.sydalia.pw.manager;

import com.sydalia.pw.maintain.Maintain;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;

public class AutoRepair implements java.lang.Runnable
{
	private static Logger m_logger = LogService.loadLogger("com.sydalia.pw.manager", null, "PW", "FP", null, null, false, null);

	public AutoRepair()
	{
	}

	public void run()
	{
		Connection con = null;
		ConnectionManager cm = null;

		try
		{
			cm = ConnectionManager.getInstance();
			con = cm.getConnection("pw");

			JobGroup jobGroup = JobGroup.produce(-1);
			m_logger.finer("Calling Maintain.autoRepair");
			Maintain.autoRepair(jobGroup, false, null, con);
			// The end time is updated only when autoRepair returns normally; any exception skips
			// it and is logged as severe.
			jobGroup.updateEndTime();

		}
		catch (Exception exp)
		{
			m_logger.log(Level.SEVERE, "2000005", null, null, exp);
		}

		finally
		{
			// cm stays null when getInstance fails, so a connection is freed only through a pool
			// that was actually obtained.
			if (cm != null)
			{
				cm.freeConnection(con);
			}
		}
	}
}
