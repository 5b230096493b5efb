package com.sydalia.pw.purge;

import com.sydalia.pw.scheduler.ReusableTask;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.dbms.utils.DeleteChunk;
import com.sydalia.shared.dbms.utils.InstanceParamsManager;
import com.sydalia.shared.dbms.utils.StsOracleSubPartitionTemplateUpdater;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.StsTable;
import com.sydalia.shared.pw.DBType;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Purges STS tables, either through the sts_purge_tables procedure when partitions are used, or by
 * deleting in chunks. The connection and ConnectionManager are static and shared by all instances
 * and by the static stsPurge.
 */
public class StsPurge extends ReusableTask
{

	// Global variables
	protected JobHistory m_jobHistory = null;	
	protected static final String MSSQL_STS_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/sts-fg-name";

	/* Connection to the PW Database */
	private static Connection m_con = null;
	private static ConnectionManager m_cm = null;

	/* Instance of Logger for the STS process purge */
	private static Logger logger = null;

	static
	{
		logger = LogService.loadLogger("com.sydalia.pw.purge.sts", null, "PW", "FP", null, null, false, null, InstanceServersController.getInstance());
	}

	public StsPurge(int weekday, int hour, int mintues, int seconds, String timeUnits, int numUnits, int alarmId, String threadGroup, int timeout)
	{
		super(weekday, hour, mintues, seconds, timeUnits, numUnits, alarmId, threadGroup, timeout);
	}

	/**
	 * Creates the task, using the given job group when it is not null.
	 * 
	 * @param weekday
	 * @param hour
	 * @param mintues
	 * @param seconds
	 * @param timeUnits
	 * @param numUnits
	 * @param alarmId
	 * @param threadGroup
	 * @param timeout
	 * @param jobGroup
	 */
	public StsPurge(int weekday, int hour, int mintues, int seconds, String timeUnits, int numUnits, int alarmId, String threadGroup, int timeout, JobGroup jobGroup)
	{
		super(weekday, hour, mintues, seconds, timeUnits, numUnits, alarmId, threadGroup, timeout);

		if (jobGroup != null)
			m_jobGroup = jobGroup;
	}

	/**
	 * run the specific cleanup task of STS
	 */
	@SuppressWarnings("unchecked")
	public void runTask()
	{
		try
		{
			logger.fine("Starting STS Purge process....");

			m_jobHistory = m_jobGroup.getNewJobHistory(-1,"PURGE HANDLER", "STS PURGE");

			int daysToKeep = getDaysToKeep();
			DdmlFilesReader ddmlReader = DdmlFilesReader.getInstance("pw");

			ArrayList<StsTable> tables = ddmlReader.getStsTables();
			StsTable tab = null;
			String tableName = null;
			m_cm = ConnectionManager.getInstance();
			// Autocommit is off, so stsPurge commits or rolls back on this shared connection.
			m_con = m_cm.getConnection("pw");
			m_con.setAutoCommit(false);

			if (tables != null)
			{
				for (int i = 0; i < tables.size(); ++i)
				{
					tab = tables.get(i);
					tableName = tab.getName();
					try
					{
						// A failure in one table is logged and does not stop the other tables. The
						// job still ends as finished.
						stsPurge(m_jobGroup, tableName, daysToKeep, Boolean.valueOf(true),m_con);
					}
					catch (Exception e)
					{
						logger.log(Level.SEVERE, "2000752", null, new Object[]{tableName}, e);
					}
				}
			}

			m_jobHistory.finishJob();
			m_jobHistory = null;
			logger.fine("The STS Purge process successfully ended");

		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "2000752", null, null, e);
			try
			{
				if (m_jobHistory != null)
				{
					m_jobHistory.updateJobFailed("STS Purge failed. see log for additional information");
					m_jobHistory = null;
				}
			}
			catch (Exception ex)
			{
				logger.log(Level.SEVERE, "2000334", null, null, ex);
			}
		}
		finally
		{

			if (m_con != null)
			{
				m_cm.freeConnection(m_con);
				m_con = null;
			}
		}
	}

	/**
	 * stsPurge - Purge data from sts tables
	 * 
	 * @param jobGroup -
	 *            Job group for the job history, may be null
	 * @param tableName -
	 *            Table name
	 * @param daysToKeep -
	 *            Number of days to keep
	 * @param shouldDropPartitions -
	 *            Should drop partitions
	 * @param con
	 * 
	 */
	public static void stsPurge(JobGroup jobGroup, String tableName, int daysToKeep, Boolean shouldDropPartitions,Connection con)
	{
		// jobGroup may be null, in which case no job history is recorded for this table.
		JobHistory jobHistory = null;
		String fileGroup = "";

		/* timestamp parameters for STS purge tables */
		Timestamp pwLocalTime = null;
		Timestamp gmtTime = null;
		int timezoneHourOffset = 0;
		Statement getLock = null;
		CallableStatement callStmt = null;
		
		
		try
		{
			if (jobGroup != null)
				jobHistory = jobGroup.getNewJobHistory(-1,tableName, "STS PURGE");

			// The file group is only looked up for MSSQL; otherwise an empty string is passed to
			// the procedure.
			if (DBType.getPWDBType().equalsIgnoreCase("mssql"))
				fileGroup = getFileGroupName();
			
			// Lazy init so that callers of the static method who never ran runTask still get a
			// ConnectionManager.
			if (m_cm == null)
				m_cm = ConnectionManager.getInstance();
				
			// If we are using partitions we use the SP call
			if (m_cm.isUsingPartitions("pw", null))
			{
				// Call the method to update the subpartitions template.
				StsOracleSubPartitionTemplateUpdater stsOracleUpdate = new StsOracleSubPartitionTemplateUpdater();
				stsOracleUpdate.updateSTSOracleSubPartitions();
				
				/*
				 * If it is Daylight Savings time we need an hour less from
				 * our timezone We need to calculate it according to
				 * timezoneHourOffset
				 */
				long currentTime = System.currentTimeMillis();
				pwLocalTime = new java.sql.Timestamp(currentTime);
				// Integer hour offset, including DST. UTC+2 in summer gives 2 hours, and gmtTime =
				// local - 2h. Half-hour zones are truncated: +5:30 becomes 5.
				timezoneHourOffset = TimeZone.getDefault().getOffset(currentTime) / 1000 / 60 / 60;
				gmtTime = DateUtil.addHours(pwLocalTime, -timezoneHourOffset);
				
				// If we are using MSSQL we need to get the lock for the transaction.
				if (DBType.getPWDBType().equalsIgnoreCase("mssql"))
				{
					getLock = con.createStatement();
					// WHERE 1=2 returns no rows; the query only takes an exclusive table lock that
					// is held until the commit in finally.
					getLock.execute("SELECT TOP 1 * FROM " + tableName + " WITH(TABLOCKX) WHERE 1=2 ");
				}
				
				String statement = "{call sts_purge_tables(?,?,?,?,?,?,?)}";
				callStmt = con.prepareCall(statement);
				callStmt.setString(1, tableName);
				callStmt.setInt(2, daysToKeep);
				callStmt.setString(3, shouldDropPartitions.toString());
				callStmt.setString(4, fileGroup);
				callStmt.setTimestamp(5, pwLocalTime);
				callStmt.setTimestamp(6, gmtTime);
				callStmt.setInt(7, timezoneHourOffset);
				logger.fine("purge statement " + statement + "parameters are: " + tableName + "," + daysToKeep + "," + shouldDropPartitions.toString() + "," + fileGroup +","+pwLocalTime+","+gmtTime+","+(timezoneHourOffset));
				callStmt.execute();
				// Closed here, but callStmt stays non-null, so finally still commits and closes it
				// again.
				callStmt.close();
			} else
			{	//No partitions: delete in chunks
				Timestamp saveUntil = new Timestamp(I3Time.getTime());

				saveUntil = DateUtil.DecreaseDays(saveUntil, daysToKeep);
				
				// The column prefix is characters 3 to 6 of the table name. For "PS_ABCD_X" that
				// gives "ABCD_TIMESTAMP". The name must be at least 7 characters long or substring
				// throws.
				String tablePrefix = tableName.substring(3,7);	
				
				String whereClause = tablePrefix+"_TIMESTAMP < ? ";
				// Deletes in chunks of 10000 rows whose timestamp is older than now minus
				// daysToKeep days.
				int rows = DeleteChunk.deleteInChunksByTimestamp(con, m_cm.getPoolType("pw"), tableName, whereClause, null, 10000,saveUntil);

				if (jobHistory != null)
					jobHistory.setRowsProcessed(rows);				
			}
			
			if (jobHistory != null)
			{
				jobHistory.finishJob();
				jobHistory = null;
			}

		}
		catch (Throwable e)
		{
			logger.log(Level.SEVERE, "2000752", null, new Object[]{tableName}, e);

			String results = "tableName = " + tableName + " daysToKeep = " + daysToKeep + " shouldDropPartitions = " + shouldDropPartitions.toString() + " fileGroup = "
					+ fileGroup + " pwLocalTime = " + pwLocalTime + " gmtTime = " + gmtTime + " timezoneHourOffset = " + timezoneHourOffset;
			logger.severe("2050037", "%s", new Object[] {results}, new Object[] {e});
			
			try
			{
				if (jobHistory != null)
				{
					jobHistory.updateJobFailed(e.getMessage());
					jobHistory = null;
				}

				// Rollback on the shared connection also discards any uncommitted work from
				// earlier calls.
				con.rollback();
			}
			catch (Exception ex)
			{
				logger.log(Level.SEVERE, "2000334", null, null, ex);
			}			
		}
		finally
		{			
			try
			{
				if (getLock != null)
					getLock.close();
				
 				if (callStmt != null)
				{
					// The commit happens only on the procedure path, when callStmt was created.
					// The chunked delete path relies on DeleteChunk for its own commits.
					con.commit();
					callStmt.close();
 				}
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "2050037", null, null, e);
			}
		}
	}

	/**
	 * get Days To Keep parameter for the STS purge task
	 */
	public int getDaysToKeep() throws Exception
	{
		// DB parameter name and default value
		// in case it is missing
		String timeToKeep = null;
		try
		{
			HashMap<String, String> params = getParameters();

			timeToKeep = params.get("DAYS-TO-KEEP");
			if (timeToKeep == null)
			{
				logger.log(Level.SEVERE, "2000751", null, null, new Object[]{"DAYS-TO-KEEP"});
				// A missing DAYS-TO-KEEP falls back to 1 day. A non-numeric value throws
				// NumberFormatException from parseInt.
				timeToKeep = "1";
			}
		}
		catch (Exception e)
		{
			throw (e);
		}

		return Integer.parseInt(timeToKeep);
	}

	/**
	 * get Params from DB
	 * 
	 * @throws Exception,
	 *             PssInternalException
	 * @return HashMap od parameters
	 */
	private HashMap<String, String> getParameters() throws Exception, PssInternalException
	{
		HashMap<String, String> parametersMap = new HashMap<String, String>();
		Document doc = null;

		try
		{
			doc = InstanceParamsManager.getProcessParameters(m_alarmId, true);
		}
		catch (RetrieverException rExp)
		{
			throw new InfraException(rExp, logger.getMSGTranslation("2000339",null,null));
		}

		// Only the first row is read. With no row the map is empty, and getDaysToKeep then uses
		// its default.
		Element row = doc.getRootElement().getChild("rowset").getChild("row");

		if (row != null)
		{
			Iterator<Element> i = XmlUtility.getChildren(row).iterator();
			while (i.hasNext())
			{
				Element item = i.next();
				parametersMap.put(item.getName(), item.getText());
			}
		}
		return (parametersMap);
	}
	
	/**
	 * Get the sts table file group name from the DDML files reader or the registry
	 * 
	 * @return The file group name
	 */
	public static String getFileGroupName()
	{

		String fileGroupName = null;

		// first try to get the file group name from the DDML files reader
		fileGroupName = DdmlFilesReader.getFileGroupName(MSSQL_STS_FILE_GROUPS_REGISTRY_PATH);

		if (fileGroupName == null)
		{
			// if failed to fetch fg name from the DDML files reader, try 
			// to get it from the registry
			try
			{
				fileGroupName = QuickRegistry.getValue(MSSQL_STS_FILE_GROUPS_REGISTRY_PATH);

				// this value must not be null, if is null , we have to
				// register
				// it again!
				if (fileGroupName == null)
					fileGroupName = "";

				// The registry result, or an empty string, is cached in DdmlFilesReader, so later
				// calls skip the registry.
				DdmlFilesReader.setFileGroupName(MSSQL_STS_FILE_GROUPS_REGISTRY_PATH, fileGroupName);
			}
			catch (PssInternalException e)
			{
			}
		}

		// in any case, if the file group name is DEFAULT, empty or null, return
		// primary.
		if (fileGroupName == null || fileGroupName.equals("DEFAULT") || fileGroupName.equals(""))
		{
			return "PRIMARY";
		}

		return fileGroupName;
	}

}
