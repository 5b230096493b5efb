/*
 * Runs as a scheduled task. Each run takes a connection from the pw pool and repairs the database
 * through Maintain.autoRepair. It then passes the same connection, job group, alarm id and run
 * time to PurgeDB to purge, and finally returns the connection to the pool. Exceptions are logged
 * at severe level, not propagated. The main method runs one pass by hand with fixed schedule
 * values.
 */
package com.sydalia.pw.purge;

import com.sydalia.pw.maintain.Maintain;
import com.sydalia.pw.scheduler.ReusableTask;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;

/**
 * Scheduled task that repairs the PW database and runs the PW purge
 * 
 */
public class Purge extends ReusableTask {

	protected JobHistory jh = null;

	protected Connection m_con = null;
	protected ConnectionManager m_cm = null;

	public static boolean isPurgeRunning = false;
	
	protected Logger logger = LogService.loadLogger("com.sydalia.pw.purge", null, "PW",
			"FP", null, null, false, null, InstanceServersController.getInstance());

	protected static final String BASELINE_INFO = "SELECT MAX(PWBI_TIME_TO_KEEP) FROM PS_PWBI_BASELINES_INFORMATION WHERE PWBI_TIME_UNITS = ? ";

	public Purge(int weekday, int hour, int mintues, int seconds, String timeUnits, int numUnits, int alarmId,
			String threadGroup, int timeout) {

		super(weekday, hour, mintues, seconds, timeUnits, numUnits, alarmId, threadGroup, timeout);
	}

	public Purge(int weekday, int hour, int mintues, int seconds, String timeUnits, int numUnits, int alarmId,
			String threadGroup, int timeout, JobGroup jobGroup) {

		super(weekday, hour, mintues, seconds, timeUnits, numUnits, alarmId, threadGroup, timeout);
		// A null job group leaves m_jobGroup as the base task set it.
		if (jobGroup != null) {
			m_jobGroup = jobGroup;
		}
	}

	public void runTask() {
		
		try {
			DdmlFilesReader ddmlReader = DdmlFilesReader.getInstance("pw");
			PurgeDB pg = null;

			m_cm = ConnectionManager.getInstance();
			// The cast on the next line requires the pool to return a ConnectionTimestamp.
			// Otherwise the ClassCastException is caught and logged below.
			m_con = m_cm.getConnection("pw");
			((ConnectionTimestamp) m_con).setActivatePres(true);

			// The repair runs first and uses the same connection the purge will use.
			Maintain.autoRepair(m_jobGroup, false, null, m_con);

			pg = new PurgeDB(m_cm, m_con, m_jobGroup, m_alarmId, m_runsTime, ddmlReader);
			pg.purgeHandler();
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "2000329", null, null, e);
		} finally {
			// The connection goes back to the pool whether repair and purge succeeded or threw.
			if (m_cm != null)
				m_cm.freeConnection(m_con);
		}
	}

	public static void main(String[] args) {
		try {
			// open a connection to the pw pool
			Connection con = ConnectionManager.getInstance().getConnection("pw");
			
			// create instance of the purge class
			@SuppressWarnings("static-access")
			Purge pg = new Purge(1, 3, 3, 0, "WEEKS", 1, 6, "PURGE", -1, JobGroup.produce(7));
			// runTask takes its own pw connection, separate from the one opened above.
			pg.runTask();
			
			ConnectionManager.getInstance().freeConnection(con);
			// The process exits with status 0 only on this path. An exception skips the exit and
			// only prints the stack trace.
			System.exit(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
