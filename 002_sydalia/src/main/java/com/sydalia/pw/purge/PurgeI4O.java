/*
 * Runs a scheduled purge in two steps under a class-wide lock. First, for each active 'OR'
 * instance that is due on this run, it calls the PURGE_PW procedure on the pw pool once per I4O
 * component, with a cutoff set a number of weeks in the past. Second, it calls
 * ps_rcmnd_pkg.delete_all_pss_tasks on every other oracle pool listed in the registry.
 * purgeHandler loads paramsDoc at its start, and getNumWeeks and getPlanExecution read it, so they
 * rely on that load having run first.
 */
package com.sydalia.pw.purge;

import com.sydalia.pw.scheduler.ReusableTask;
import com.sydalia.pw.scheduler.SchedulerInstancesManager;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.dbms.utils.InstanceParamsManager;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class PurgeI4O extends ReusableTask
{
	private Logger logger = LogService.loadLogger("com.sydalia.pw.purge", null, "PW", "FP", null, null, false, null, InstanceServersController.getInstance());

	/**
	 * Keeps the last SQLException from a PURGE_PW call across components and runs. If the next
	 * failure has the same error code, it is logged at FINE instead of SEVERE. For example, three
	 * instances failing with one error code give one SEVERE entry.
	 */
	private SQLException lastException = null;

	public static final String PURGE_I4O_PARAMS_URL = "registry/products/pw/purge/parameters";

	/**
	 * The three arrays are parallel by index: index 0 pairs the SCHEMA component with the
	 * PURGE-SCHEMA parameter and a default of 52 weeks.
	 */
	private static final String[] i4oComponents =
	{
			"SCHEMA", "STRUCTURE", "GENERAL", "PLANS"
	};

	private static final String[] components =
	{
			"PURGE-SCHEMA", "PURGE-STRUCTURE", "PURGE-GENERAL", "PURGE-PLAN"
	};

	/**
	 * These are the default weeks to keep, used when parameters are missing or cannot be read; a
	 * value of 0 from the parameters skips that component.
	 */
	private static int[] componentNumWeeks =
	{
			52, 26, 1, 56
	};

	/**
	 * Stays null when loading the parameters fails, and in that case every component keeps its
	 * default weeks.
	 */
	private Document paramsDoc = null;

	public PurgeI4O(int weekday, int hour, int mintues, int seconds, String timeUnits, int numUnits, int alarmId, String threadGroup, int timeout)
	{
		super(weekday, hour, mintues, seconds, timeUnits, numUnits, alarmId, threadGroup, timeout);
	}

	/**
	 * handle the request. This include connection pools managment, and logging
	 */
	public void purgeHandler()
	{
		// Pairs each instance id with its database id, for instances with code 'OR' that are not
		// marked deleted.
		String selectStr = "SELECT INCE_ID, PWDI_DATABASE_ID FROM PS_PWDI_DATABASE_ID, PS_INCE_INSTANCE " +
				"WHERE PWDI_ID = INCE_ID AND INCE_INTE_CODE = 'OR'  AND INCE_DELETED = 'F'";

		ConnectionManager cm = null;
		Connection conn = null;
		Statement stat = null;
		PreparedStatement cstmt = null;
		JobHistory defaultJH = null;
		JobHistory jh = null;

		try
		{
			cm = ConnectionManager.getInstance();
			conn = cm.getConnection("pw");

			// Job history for the whole run under instance -1. It is marked failed only when an
			// error escapes while no component job is open, and finished in the finally block.
			defaultJH = m_jobGroup.getNewJobHistory(-1, "MANAGER");

			stat = conn.createStatement();

			ResultSet rs = stat.executeQuery(selectStr);

			String databaseId = null;
			String i4oComponentName = null;
			int instance = 0;
			int i = 0;

			try
			{
				// A failure here is only logged; the purge then continues with the defaults.
				paramsDoc = InstanceParamsManager.getProcessParameters(36, true);
				XmlAnswer.checkNoErrorAllLevels(paramsDoc.getRootElement());
			}
			catch (Exception ex)
			{
				logger.info("2000081", null, null, ex);
				paramsDoc = null;
			}

			// Scheduling data for this alarm's instances, used to read each instance's run
			// interval.
			Document doc = SchedulerInstancesManager.getInstances("OR", "OR", m_alarmId);
			int instanceInterval = -1;

			while (rs.next())
			{
				instance = rs.getInt(1);
				databaseId = rs.getString(2);
				instanceInterval = SchedulerInstancesManager.getInstanceInterval(doc, instance);
				// An interval of -1 means the instance is disabled. Otherwise it runs only when
				// the next run count is a multiple of the interval: with interval 3, m_runsTime 5
				// runs (6 % 3 == 0), but m_runsTime 6 is skipped.
				if (instanceInterval == -1 || (m_runsTime + 1) % instanceInterval != 0)
				{
					logger.log(Level.FINE, "-1", "Skipping purge of instance id:" + instance + " because its either disabled or not scheduled for now.  instance interval:" +
							instanceInterval + ",totalRuns:" + m_runsTime, null);
					continue;
				}

				for (i = 0; i < components.length; i++)
				{
					i4oComponentName = i4oComponents[i];
					int numWeeks = componentNumWeeks[i];
					try
					{
						// If the instance has no row or the value is not numeric, the exception
						// leaves numWeeks at the default set above.
						if (paramsDoc != null)
							numWeeks = getNumWeeks(components[i], instance);
					} 
					catch (Exception ex)
					{
						logger.log(Level.INFO, "2000326", null, new Object[]{new Integer(componentNumWeeks[i])}, ex);
					}

					// The cutoff is the current time minus numWeeks weeks; the default of 26 for
					// STRUCTURE gives about half a year back.
					Timestamp fromTime = DateUtil.DecreaseWeeks(new Timestamp(I3Time.getTime()), numWeeks);
					// Zero weeks skips the component entirely, so no job history is created for
					// it.
					if (numWeeks != 0)
					{
						jh = m_jobGroup.getNewJobHistory(instance, databaseId, i4oComponentName);

						logger.fine("Performing I40 purge on database: " + databaseId + " component: " + i4oComponentName + " from: " + fromTime);
						//use the PURGE_PW procedure
						if (cstmt != null)
							cstmt.close();
						// The statement from the previous component is closed first, so only the
						// latest one is left for the finally block to close.
						cstmt = conn.prepareStatement("{CALL " + "PURGE_PW" + "(?, ?, ?, ?)}");
						cstmt.setTimestamp(1, fromTime);
						cstmt.setString(2, databaseId);
						cstmt.setString(3, i4oComponentName);
						// An exception from getPlanExecution is not caught here; it reaches the
						// outer catch and ends the whole run.
						cstmt.setInt(4, getPlanExecution(instance));
						logger.fine("calling purge_pw with the following parameters fromtime " +fromTime.toString() + " databaseId " + databaseId+ " component " + i4oComponentName + " plan executions " + getPlanExecution(instance));
						try
						{

							// On success the job history is cleared, so the outer catch cannot
							// mark it failed later.
							cstmt.executeUpdate();
							jh.finishJob();
							jh = null;
						} 
						catch (SQLException ex)
						{
							// A SQL failure stops only this component; the loop goes on to the
							// next component and instance.
							if (lastException == null || lastException.getErrorCode() != ex.getErrorCode()) {
								logger.log(Level.SEVERE, "2000080", null, new Object[]{databaseId, i4oComponentName, fromTime}, ex);
							} else {
								logger.log(Level.FINE, "-1", "Got a repetitive SQL exception on database id: " + databaseId + " component: " +
									i4oComponentName + " from: " + fromTime, null, ex);
							}
							
							lastException = ex;
							try 
							{
								if (jh != null)								
									jh.updateJobFailed(ex.getMessage());									
							} 
							catch (Exception ex1) {
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "2000328", null, null, ex);
			// Marks the failure on the open component job if there is one, and otherwise on the
			// run-wide job, committing only on that second path.
			if (jh != null)
			{
				try
				{
					jh.updateJobFailed(ex.getMessage());
				}
				catch (Exception ex1)
				{
				}
			}
			else if (defaultJH != null)
			{
				try
				{
					defaultJH.updateJobFailed(ex.getMessage());
					if (conn != null)
						conn.commit();
				}
				catch (Exception ex1){}
			}
		}
		finally
		{
			try
			{
				if(conn!=null && defaultJH!=null)
					defaultJH.finishJob();
				// Statements are closed and the connection is returned only when both the manager
				// and the connection were obtained.
				if (cm != null && conn != null) 
				{
					if (stat != null)
						stat.close();
					if (cstmt != null)
						cstmt.close();						
					cm.freeConnection(conn);
				}
			} 
			catch (Throwable t)
			{
				logger.fine("Error Releasing resources in purge process", t);
			}
		}
	}
	
  /**
   * Execute ps_rcmnd_pkg.delete_all_pss_tasks on all oracle pools except the pw pool
   */
	private void purgeRecommendedData()
	{
		ConnectionManager cm = null;
	  Connection conn = null;
	  PreparedStatement cstmt = null;
	  try 
	  {
	    // Each child element's name under this registry node is used as a pool name.
	    Element root = QuickRegistry.getTree("registry/connection-pools/jdbc/pools");
	  	List<Element> poolsList = XmlUtility.getChildren(root);
	  	Iterator<Element> itor = poolsList.iterator();
	  	
	  	cm = ConnectionManager.getInstance();
	  	
	  	while (itor.hasNext())
	  	{
	  	  Element pool = itor.next();
	  	  String name = pool.getName();
	  	  String origName = cm.getOriginalPoolName(name);
	  	  String type = cm.getPoolType(name);
	  		// Only pools whose type is oracle and whose original name is not "pw" are purged.
	  		if (!origName.equals("pw") && type.equals("oracle"))
	  		{
	  			try
	  			{
	  				conn = cm.getConnection(name);
		  			
		  			cstmt=conn.prepareStatement("{CALL ps_rcmnd_pkg.delete_all_pss_tasks()}");
		  			cstmt.executeUpdate();
		  			logger.info("2000091", "Activated delete_all_pss_tasks procedure for the pool: "+ name, new Object[]{name});
		  			
		  			// The connection is returned on both the success and the failure path, and one
		  			// failing pool does not stop the loop.
		  			cm.freeConnection(conn);
	  			}
	  			catch (Exception exp)
	  			{
	  				logger.log(Level.SEVERE, "2000080", null, new Object[]{name}, exp);
	  				cm.freeConnection(conn);
	  			}
	  		}
	  	}
	  }
	  catch (Exception exp)
	  {}
	}

	/**
	 * @param elementName
	 *            parameter element holding the number of weeks
	 * @param instance
	 *            instance id
	 * @return number of weeks to keep
	 */
	private int getNumWeeks(String elementName, int instance) throws Exception
	{
		// Scans the rows for the first one whose INSTANCE_ID matches and reads the child named
		// elementName. It throws when no row matches or the text is not numeric.
		Element root = paramsDoc.getRootElement();
		Element rowset = root.getChild("rowset");
		List<Element> rows = XmlUtility.getChildren(rowset, "row");
		for (int i = 0; i < rows.size(); i++)
		{
			Element row = rows.get(i);

			if (Integer.parseInt(row.getChildText("INSTANCE_ID")) == instance)
			{
				return Integer.parseInt(row.getChildText(elementName));
			}
		}
		throw new Exception("ERROR Parameter not found");
	}

	/**
	 * @param instance
	 *            instance id
	 * @return the EXECUTION-PLANS parameter of the instance
	 * @throws Exception
	 *             if the instance has no parameters row
	 */
	private int getPlanExecution(int instance) throws Exception
	{
		// Uses the same row lookup as getNumWeeks but reads EXECUTION-PLANS.
		Element root = paramsDoc.getRootElement();
		Element rowset = root.getChild("rowset");
		List<Element> rows = XmlUtility.getChildren(rowset, "row");
		for (int i = 0; i < rows.size(); i++)
		{
			Element row = rows.get(i);

			if (Integer.parseInt(row.getChildText("INSTANCE_ID")) == instance)
				return Integer.parseInt(row.getChildText("EXECUTION-PLANS"));
		}
		throw new Exception("ERROR Parameter not found");
	}

	public static void main(String[] args)
	{
		
	}
	
  public void runTask()
  {
    // Locking on the class keeps two instances of this task in the JVM from purging at once, and
    // the recommended-data cleanup always runs after purgeHandler returns.
    synchronized (PurgeI4O.class)
    {
      purgeHandler();
      purgeRecommendedData();
    }
  }
}
