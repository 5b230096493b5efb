/*
 * Runs an endless hourly loop that decides whether to trigger scheduler alarm 71 directly. Each
 * pass queries job groups with PWJG_PWSE_ID 71 for the hours since the latest OK group and the
 * count with status ST. It then frees the connection and calls runAlarmNow when the result allows.
 */
package com.sydalia.pw.manager;

import com.sydalia.pw.scheduler.Scheduler;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

/*
* every hour checks whether there is a pending sts purge
*/
public class CheckSTSPurge implements Runnable
{
	private static Logger m_logger = LogService.loadLogger("com.sydalia.pw.manager", null, "PW", "FP", null, null, false, null);

	private static final String STS_PURGE_QUERY = "select HOURS_DIFF, COUNT_RUNNING_PROCESS from (select {pss datediff (hour,coalesce(max(PWJG_END_TIMESTAMP),{pss getdate(\"gmt\")}-3),{pss getdate(\"gmt\")})} HOURS_DIFF from PW_PWJG_JOB_GROUP where PWJG_PWSE_ID=71 and PWJG_STATUS='OK') JOB_OK, (select count(*) COUNT_RUNNING_PROCESS from PW_PWJG_JOB_GROUP where PWJG_PWSE_ID=71 and PWJG_STATUS='ST') JOB_START";

	private static final String PRODUCT_CODE = "PW";
	private static ConnectionManager m_cm = null;
	public CheckSTSPurge()
	{

	}

	public void run()
	{
		Statement stmt = null;
		ResultSet rset = null;
		Connection conn = null;
		boolean hasToRunStsPurge = false;
		while(true)
		{
			hasToRunStsPurge = false;
			stmt = null;
			conn = null;
			try
			{
				if (m_cm == null)
					m_cm = ConnectionManager.getInstance();
				conn = m_cm.getConnection("pw");
				((ConnectionTimestamp)conn).setActivatePres(true);
				stmt = conn.createStatement();
				rset = stmt.executeQuery(STS_PURGE_QUERY);
				// Alarm 71 runs only when no group has status ST and more than 24 hours have
				// passed; 25 hours with none started triggers it, but 25 hours with one started,
				// or exactly 24 hours, does not.
				if (rset.next() && rset.getInt(2) == 0 && rset.getInt(1) > 24)
				{
					hasToRunStsPurge = true;
				}
				stmt.close();
				m_cm.freeConnection("pw", conn);
				if (hasToRunStsPurge)
				{
					//call directly alarm 71
					m_logger.finer("Executing sts purge process by CheckSTSPurge...");
					Scheduler sc = Scheduler.getInstance(PRODUCT_CODE);
					try
					{
						// A failure of the alarm itself is ignored, so the loop still sleeps and
						// checks again an hour later.
						sc.runAlarmNow(71);
					}
					catch (Exception eAlarm)
					{
						//no need to handle error.
					}
				}
			}
			catch (Exception e)
			{
				m_logger.config("2050202", "Failed to run CheckSTSPurge.", null, e);
				// Any failure before the connection is freed releases the statement and connection
				// here; the hourly sleep below still runs.
				closeStatementAndFreeConnection(stmt, conn);
			}
			//wait before the next check.
			try
			{
				m_logger.finer("CheckSTSPurge: sleep a hour..." + new Timestamp(System.currentTimeMillis()));
				Thread.sleep(3600000L);
			}
			catch (Exception e)
			{
				m_logger.config("2050202", "Failed to run CheckSTSPurge.", null, e);
			}
		}
	}//end run.

	private void closeStatementAndFreeConnection(Statement stmt, Connection conn)
	{
		if (stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch (Exception ee)
			{
			}
		}
		if (conn != null)
		{
			m_cm.freeConnection("pw", conn);
		}
	}
} //end class
