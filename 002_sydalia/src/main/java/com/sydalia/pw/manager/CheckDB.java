/*
 * Watches the "pw" database from a background thread and stops and restarts the scheduler around
 * outages. run polls a count query every 30 seconds and checks disk and tablespace every 120
 * polls. A failed query or a space shortage stops the RunScheduler; a recovery loop then retries
 * every 15 seconds and, once the problem clears, resets job status and starts a fresh scheduler.
 * The connection manager, scheduler and shutdown flag are static, so all instances share them.
 */
package com.sydalia.pw.manager;

import com.sydalia.pw.scheduler.RunScheduler;
import com.sydalia.pw.scheduler.Scheduler;
import com.sydalia.pw.verify.WarehouseIVP;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.sts.StsPull;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.jdom.Element;

public class CheckDB implements Runnable
{
	private static Logger logger = LogService.loadLogger("com.sydalia.pw.manager", null, "PW", "FP", null, null, false, null);
	private static RunScheduler m_rsc = null;
	private static ConnectionManager m_cm = null;

	private static boolean m_shutdownInProgress = false;
	private static WarehouseStatus pwStatus = WarehouseStatus.getInstance();

	//Registry Consts:
	private final static String REGISTRY_URL = "registry/products/pw/parameters";
	private final static String CHECK_AVAIL_STORAGE = "check-available-storage";
	private final static String MAX_PRECENT = "scheduler-max-storage-precent";

	/**
	 * The db is checked every 30 seconds.
	 * @param cm
	 * @param rsc
	 * @throws Exception
	 */
	public CheckDB(ConnectionManager cm, RunScheduler rsc) throws Exception
	{
		m_cm = cm;
		m_rsc = rsc;
	}

	public void setShutdown(boolean shutdownInProgress)
	{
		m_shutdownInProgress = shutdownInProgress;
	}

	/**
	 * Returns false only when the check is enabled and either freeSpace/1024 is below 40 or the
	 * tablespace is full at the registry percentage; a disabled check, a result of -1 and any
	 * Throwable all count as enough space.
	 */
	public boolean isEnoughSpace()
	{
		WarehouseIVP ivp = new WarehouseIVP();
		try
		{
			if(!getCheckDBStorage())
			{
				return true;
			}
			long freeSpace = ivp.returnAvailableDiskSize();
			if (freeSpace == -1)
			{
				return true;
			}

			//check if there is less less the the 40MB:
			else if(freeSpace/1024 < 40L)
			{
				// For example 40959 gives 39 and reports a shortage, while 40960 gives 40 and goes
				// on to the tablespace test.
				return false;
			}
			else if(ivp.isTablespaceFull(getMaxPercentageAllowed()))
			{
				return false;
			}
		}
		catch (Throwable e)
		{
			// This also catches a NumberFormatException from getMaxPercentageAllowed when the
			// registry text is not an integer; 98 is used only for a missing entry or a registry
			// failure.
			return true;
		}
		return true;
	}

	public static int getMaxPercentageAllowed()
	{
		Element root;
		try
		{
			root = QuickRegistry.getTree(REGISTRY_URL);
			Element elem = root.getChild(MAX_PRECENT);
			if(elem == null)
			{
				//Set the default value:
				return 98;
			}
			String maxPrecent  = elem.getText();
			return Integer.parseInt(maxPrecent);
		}
		catch (PssInternalException re)
		{
			return 98;
		}
	}

	/**
	 * Only the text "true", in any case, enables the check; other text disables it, while a
	 * missing entry or a registry failure leaves it enabled.
	 */
	public static boolean getCheckDBStorage()
	{
		Element root;
		try
		{
			root = QuickRegistry.getTree(REGISTRY_URL);
			Element elem = root.getChild(CHECK_AVAIL_STORAGE);
			if(elem == null)
			{
				//Set the default value:
				return true;
			}
			String check = elem.getText();
			return check.equalsIgnoreCase("true")?true:false;
		}
		catch (PssInternalException re)
		{
			return true;
		}
	}

	public void run()
	{
		boolean dbShutdown = false;
		boolean spaceProblem = false;
		int numRuns = 0;

		while (!m_shutdownInProgress)
		{
			while (!dbShutdown && !spaceProblem)
			{
				if (m_shutdownInProgress)
				{
					return;
				}
				try
				{
					runCheckDBQuery();
					//check available space :
					if((numRuns % 120) == 0)//check space every hour;
					{
						// The check runs when numRuns is 0; after the reset and increment it is 1,
						// so the next check comes 120 polls, about an hour, later. A
						// ConnectionPoolException skips the increment, so pool outages do not
						// advance the count.
						spaceProblem = !isEnoughSpace();
						numRuns = 0;
					}
					numRuns++;
					try
					{
						if(spaceProblem == false)
						{
							Thread.sleep(30000L);
							if ((m_rsc != null) && (m_rsc.isAlive() == false))
							{
								//If for some reason the scheduler died , a new scheduler is created
								//and started.
								startScheduler();
							}
						}
					}
					catch (Exception e)
					{
						logger.log(Level.INFO, "2050616", null, new Object[] { e.getMessage() }, e);
					}
				}
				catch (SQLException sqlE)
				{
					logger.log(Level.INFO, "2050616", null, new Object[] { sqlE.getMessage() }, sqlE);
					// Only an SQLException, direct or as a cause, marks the database as down; pool
					// errors wait 10 seconds and retry.
					dbShutdown = true;
				}
				catch (ConnectionPoolException cpE)
				{
					logger.log(Level.INFO, "2050616", null, new Object[] { cpE.getMessage() }, cpE);
					try
					{
						Thread.sleep(10000L);
					}
					catch (InterruptedException e)
					{
						logger.log(Level.INFO, "2050616", null, new Object[] { cpE.getMessage() }, cpE);
					}
				}
				catch (java.lang.Exception cpE)
				{
					logger.log(Level.INFO, "2050616", null, new Object[] { cpE.getMessage() }, cpE);
					Throwable th = cpE.getCause();
					if (th instanceof SQLException)
					{
						dbShutdown = true;
					}
				}
			}
			if (dbShutdown)
			{

				stopScheduler("2000011");
			}
			else if (spaceProblem)
			{

				if (m_cm == null)
				{
					try
					{
						m_cm = ConnectionManager.getInstance();
					}
					catch (ConnectionPoolException cpe)
					{

					}
				}
				String dbms = m_cm.getPoolType("pw");
				//Show diff error message the not enough disk space fro pg:
				if(dbms.equalsIgnoreCase("oracle"))
				{
					stopScheduler("2000081");
				}
				else
				{
					stopScheduler("2000076");
				}
			}

			while ((dbShutdown || spaceProblem) && m_shutdownInProgress == false)
			{
				try
				{
					Thread.sleep(15000L);
					// Clearing m_cm after the forced release makes the next runCheckDBQuery fetch
					// the manager again through getInstance.
					m_cm.forceRelease("pw",false);
					m_cm = null;
				}
				catch (Exception runE)
				{
				}

				if (dbShutdown)
				{
					try
					{

						// Success clears dbShutdown and ends the loop; failure keeps the fault
						// status and retries after another 15 seconds.
						runCheckDBQuery();
						dbShutdown = false;
						logger.info("2000012", null, null);

					}
					catch (Exception sqlE)
					{
						pwStatus.setFaultStatus("8225 : PW DB not responding");
					}
				}
				else // it is spaceProblem
				{
					spaceProblem = !isEnoughSpace();
					if (!spaceProblem)
					{

						logger.info("2000082", null, null);

						try
						{
							StsPull.restartCorrelation();
							StsPull.restartGeneral();
						}
						catch (PssInternalException e)
						{
							logger.log(Level.SEVERE, "-1", null, e);
						}
					}
					else
					{
						String results = "The database files folders has less then 40MB";
						logger.warning("2050037", "%s", new Object[] { results });
					}
				}

			}
			if (m_shutdownInProgress)
			{
				return;
			}
			// Job status is reset before the new scheduler starts, with the warehouse status
			// moving from STARTING to START around it.
			pwStatus.setStatus("STARTING");
			Scheduler.resetJobStatus(null);
			startScheduler();
			pwStatus.setStatus("START");
		}
	}

	private void stopScheduler(String msgCode)
	{
		try
		{
			pwStatus.setFaultStatus("8225 : PW DB not responding");
			logger.warning(msgCode, null, null);
			m_rsc.stopScheduler();
		}

		catch (Exception cce)
		{

		}
	}

	/**
	 * On failure it closes the statement, frees the connection and rethrows the same exception, so
	 * run can decide from its type whether the database is down.
	 */
	private void runCheckDBQuery() throws Exception
	{
		Connection conn = null;
		Statement stmt = null;

		try
		{
			if (m_cm == null)
			{
				m_cm = ConnectionManager.getInstance();
			}

			conn = m_cm.getConnection("pw");
			stmt = conn.createStatement();
			stmt.executeQuery("select count(*) from PW_PWGI_GENERAL_INFORMATION");
			stmt.close();
			m_cm.freeConnection("pw", conn);
		}
		catch (Exception sqlE)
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

			throw sqlE;
		}
	}

	private void startScheduler()
	{
		logger.finer("Starting precise scheduler");

		m_rsc = new RunScheduler();
		m_rsc.start();
	}

}
