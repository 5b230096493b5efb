package com.sydalia.pw.baseline;

import com.sydalia.pw.scheduler.ReusableTask;
import com.sydalia.pw.scheduler.SchedulerTaskGroup;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.InstanceParamsManager;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class responsible on query the basic parameters required to run the baseline process.
 * After that run baseline calculation.
 * 
 */
public class BaselineHandler extends ReusableTask {

	public final static String BASELINE_URL = "registry/products/pw/baseline/parameters";
	/**
	 * Holds the connection for the whole run; runBaseline is synchronized, so concurrent runs do
	 * not share it.
	 */
	private Logger m_baselineLogger = LogService.loadLogger("com.sydalia.pw.baseline", null, "PW", "FP", null, null, false,null, InstanceServersController.getInstance());
	private Connection m_con = null;
	private ConnectionManager m_cm = null;

	private SchedulerTaskGroup tasksGroup = new SchedulerTaskGroup();
	
	private int errorCode = 0;

	/**
	 * 
	 * @param weekday date of the day that specify the the time of the process.
	 * @param hour start hour of the process
	 * @param mintues start minute of the process
	 * @param seconds start second of the process
	 * @param timeUnits time units sign
	 * @param numUnits interval number for the process
	 * @param alarmId alarm id of the process
	 * @param threadGroup thread group
	 * @param timeout task timeout
	 */
	public BaselineHandler(int weekday ,int hour ,int mintues ,int seconds , 
				           String timeUnits ,int numUnits ,int alarmId, String threadGroup,int timeout) {

		super(weekday ,hour, mintues, seconds, timeUnits, numUnits, alarmId,threadGroup, timeout);
					   		
	}
	
	/**
	 * Responsible to retrieve from QuickRegistry the table that relate to baselin process.
	 * Then by user parameters create all the relevant baseline tables.
	 * 
	 */
	public synchronized void runBaseline(){
		
		try{
			m_cm = ConnectionManager.getInstance();
			m_con = m_cm.getConnection("pw");
			m_con.setAutoCommit(false);
			m_baselineLogger.fine("Starting Baseline process....");

			//set territory for Day of Week accuracy
			Statement stmt = null;
			try{
				stmt = m_con.createStatement();
				String poolType = m_cm.getPoolType("pw");
				//if oracle
				if (poolType.equalsIgnoreCase("oracle")) {
					// A fixed territory makes TO_CHAR(...,'D') count Sunday as 1, which the
					// weekday SQL in BaselineDay depends on.
					stmt.execute("alter session set nls_territory='AMERICA'");
				}
				//if mssql
				else if (poolType.equalsIgnoreCase("mssql")) {
					// Makes Sunday the first day so datepart(dw) gives Sunday 1, as the weekday
					// SQL expects.
					stmt.execute("set datefirst 7");
				}

				stmt.close();
				
					
			}
			catch(Exception e){
				m_baselineLogger.log(Level.SEVERE, e.getMessage() );
				if ( stmt != null) stmt.close();
				
			}
			
			//truncate  temp table( before inserting values for new baseline process )
			truncateTempTable();
						
			DdmlFilesReader dm = DdmlFilesReader.getInstance("pw");
			List<Table> tables = new ArrayList<Table>(dm.getAllStatisticsTables());

			Element baselineDef = null;
			try{
				baselineDef = QuickRegistry.getTree(BASELINE_URL);
			}catch(PssInternalException re){
				m_baselineLogger.log(Level.SEVERE, "2000335", null, null,re );
				throw new SQLException(m_baselineLogger.getMSGTranslation("2000335", null, null));				
			}
			
			HashMap<String,String> params = getParameters();
			String sumLevel = params.get("RETRIEVE-TABLES");
			// Any value other than Daily or Weekly, including a misspelt one, is taken as monthly;
			// a missing parameter throws.
			if(sumLevel.equalsIgnoreCase("Daily"))
				sumLevel = "D";
			else if (sumLevel.equalsIgnoreCase("Weekly"))
				sumLevel = "W";
			else sumLevel = "M";
			
			// BASELINE-UPDATE must be an integer, or parseInt throws and the run stops through the
			// outer catch.
			int time =Integer.parseInt(params.get("BASELINE-UPDATE"));

			//drop indexes
			dropBaselineTableIndexes(tables, m_con);

			
			for (int counter = 0;  counter < tables.size(); counter++) {
				
				//execute sql statements per each table
				StatisticsTable sTable  = (StatisticsTable) tables.get(counter);
				Table baselineT = sTable.getBaselineTable();
				
				if(baselineT != null){
					//find the registry definition of this baseline table
					List<Element> tablesDim = XmlUtility.getChildren(baselineDef,"table");
					Element tableDim = null;
					for(int k = 0 ; k < tablesDim.size() ; k++){
						Element t = tablesDim.get(k);
						// If no registry entry matches, tableDim stays null and is passed on; with
						// duplicates the last one wins.
						if(t.getAttributeValue("name").equals(baselineT.getName()))
							tableDim = t;
					}
						
					//create sql statement for the baseline
					calculateBaseline(sTable,tableDim,sumLevel,time);
				}
			}

			// wait for all tasks to end
			tasksGroup.waitForTasks();
			tasksGroup.removeAllTasks();

			//create indexes
			createBaselineTableIndexes(tables, m_con);

			
			m_cm.freeConnection("pw", m_con);
			m_baselineLogger.fine("The Baseline process successfully ended");
			
		}
		catch(Exception e){
			// A failed job history is recorded so the failure shows in the job log.
			try {
				//dummy job for extracting the log file
				JobHistory dummyJob = m_jobGroup.getNewJobHistory(-1,"MANAGER","BASELINE");
				dummyJob.updateJobFailed(e.getMessage());

			} catch (Exception ex1) {
				m_baselineLogger.log(Level.SEVERE, "2000309", null,null, ex1);
			}
			
			
			
			// The connection is handed back on failure too, but the indexes dropped earlier are
			// not rebuilt on this path.
			m_cm.freeConnection("pw", m_con);
			m_baselineLogger.log(Level.SEVERE, "2000336", null,null, e);
		}
		
	}
	
	
	//method to drop index on baseline tables
	private void dropBaselineTableIndexes(List<Table> tables, Connection con)
	{ 
		Statement stmt = null;
		String dropIndexDdlSqlText = "";
		ArrayList<Index> baselineTableIndexesVec = null;
		StatisticsTable sTable = null;
		
		for (Table tab : tables)
		{
			sTable  = (StatisticsTable) tab;
			Table baselineT = sTable.getBaselineTable();
			
			if(baselineT != null)
			{
				baselineTableIndexesVec = sTable.getBaselineTable().getTableIndexes();
				
				for (Index inx : baselineTableIndexesVec)
				{
					//drop baseline table index
					dropIndexDdlSqlText = inx.getDBMSSpecificDropDDL(m_cm.getPoolType("pw"), m_cm.getPoolVersion("pw"), "\n","\t", (false), null, sTable.getBaselineTable().getName());
					// Failure to drop one index is logged and skipped, so the other indexes are
					// still handled.
					try
					{
						stmt = con.createStatement();
						m_baselineLogger.finer(new StringBuffer().append("Going to run sql statement: ").append(dropIndexDdlSqlText).append(" in order to drop baseline index.").toString());
						stmt.execute(dropIndexDdlSqlText);
						stmt.close();
						
					} 
					catch (Exception e)
					{
						m_baselineLogger.log(Level.FINE, new StringBuffer().append("Fail to drop index: ").append(inx.getName()).append(" of baseline table: ").append(sTable.getBaselineTable().getName()).append("  ").append(e.getMessage()).toString());
						if (stmt != null) {
							try {
								 stmt.close();
							}
							catch (SQLException e1){
								m_baselineLogger.log(Level.FINE ,new StringBuffer().append("Fail to close statement.   ").append(e1.getMessage()).toString());
							}
						}
					}
					
				}
				
				// Committed once per baseline table after its indexes are handled.
				try {
					con.commit();
				} catch (SQLException e) {
					m_baselineLogger.log(Level.FINE,new StringBuffer().append("Commit fail.   ").append(e.getMessage()).append(" error code: ").append(e.getErrorCode()).toString());
				}
			}
		}
	}

	
	//method to create indexes on baseline tables
	private void createBaselineTableIndexes(List<Table> tables, Connection con)
	{ 
		Statement stmt = null;
		String createIndexDdlSqlText = "";
		ArrayList<Index> baselineTableIndexesVec = null;
		StatisticsTable sTable = null;

		for (Table tab : tables)
		{
			sTable  = (StatisticsTable) tab;
			Table baselineT = sTable.getBaselineTable();
			
			if(baselineT != null)
			{
				baselineTableIndexesVec = sTable.getBaselineTable().getTableIndexes();
				
				for (Index inx : baselineTableIndexesVec)
				{
					//create baseline table index
					try
					{
						
						createIndexDdlSqlText = inx.getDBMSSpecificDDL(m_cm.getPoolType("pw"),
								m_cm.getPoolVersion("pw"), "\n", "\t", (false),
								null, (false), null, sTable.getBaselineTable()
										.getTablespaceSize(), (false));
						// Placeholders in the generated DDL are replaced before it runs.
						createIndexDdlSqlText = DdmlFilesReader.getSubstituted(createIndexDdlSqlText);
						stmt = con.createStatement();
						m_baselineLogger.finer(new StringBuffer().append("Going to run sql statement: ").append(createIndexDdlSqlText).append(" in order to create baseline index.").toString());
						stmt.execute(createIndexDdlSqlText);
						stmt.close();
					} 
					catch (Exception e)
					{
						m_baselineLogger.log(Level.FINE, new StringBuffer().append("Fail to create index: ").append(inx.getName()).append(" on baseline table: ").append(sTable.getBaselineTable().getName()).append("  ").append(e.getMessage()).toString());
						if (stmt != null) {
							try {
								 stmt.close();
							}
							catch (SQLException e1){
								m_baselineLogger.log(Level.FINE ,new StringBuffer().append("Fail to close statement.   ").append(e1.getMessage()).toString());
							}
						}
					}
					
				}
				
				try {
					con.commit();
				} catch (SQLException e) {
					m_baselineLogger.log(Level.FINE,new StringBuffer().append("Commit fail.   ").append(e.getMessage()).append(" error code: ").append(e.getErrorCode()).toString());
				}
			}
		}
	}

	
	/**
	 *	 Responsible on create the relevant baseline calculation according to the type of baseline that user request and 
	 * 	 running it.
	 *
	 * @param stat statistic table that is relevant for the current baseline summary
	 * @param baselineDefinition relevant baseline table element from the registry
	 * @param sumLevel which kind of baseline summary will be taken - Day\week\month
	 * @param time the relevant interval time
	 */
	private void calculateBaseline(StatisticsTable stat,Element baselineDefinition,String sumLevel,int time){
		Table baselineTable = stat.getBaselineTable();
		// if baseline table does not exist then exit.
		// here we should jump to the next table.
		if (baselineTable == null) {
			return;
		}

		Baseline b = null;
		//dummy JH just for sending as argument
		JobHistory jh = null;
		

		try {
			// the baseline runs as a task of the group; runBaseline waits for all of them to end.
			b = baselineFactory(sumLevel, 1, time, stat, baselineDefinition, m_alarmId, m_threadGroup,m_jobGroup,jh);
			// The task is only queued here; its SQL errors happen inside the task, not in this
			// catch.
			tasksGroup.addTask(new StringBuffer().append("BASELINE-").append(stat.getName()).toString(), b);
			
		} catch (Exception e) {
			if(e instanceof SQLException){
				int currError = ((SQLException)e).getErrorCode();
				// For SQL errors, only the first of a run of errors with the same code is logged
				// in full.
				if(currError != errorCode){
					m_baselineLogger.log(Level.SEVERE, "2000337", null,new Object[] {stat.getBaselineTable().getName()},e);
					if(b != null) m_baselineLogger.log(Level.SEVERE, b.m_props.toString());
					errorCode = currError;
				}
			}
			else{
				m_baselineLogger.log(Level.SEVERE, "2000337", null, new Object[] {stat.getBaselineTable().getName()},e);
				if(b != null) m_baselineLogger.log(Level.SEVERE, b.m_props.toString());
			}
			// This line always runs, so every failure is logged here again at SEVERE.
			m_baselineLogger.log(Level.SEVERE, "2000337", null, new Object[] {stat.getBaselineTable().getName()},e);
			if(b != null) m_baselineLogger.log(Level.CONFIG, b.m_props.toString());
		}				
	}
		
	/**
	 * Return the relevant baseline calculation. 
	 * @param sumLevel time unit.
	 * @param baselineId is the type of the baseline - day\week\month,
	 * hour is not relevant because baseline allways calculated on daily increment.
	 * @param time represent the number of weeks\months contributed 
	 *  for baseline calculation.
	 * @param statTable the statistics table that the baseline is calculated on it
	 * @param baselineDefinition definition element of the statistics and the definition of the baseline table 
	 * @param alarmId alarm id of the current process
	 * @param threadGroup thread group that control the main thread.
	 * @param jg parent job.
	 * @param jh related job history.
 	 * @return relevant baseline calculation, or null for an unknown sum level. 
	 */
	private Baseline baselineFactory(String sumLevel,int baselineId,int time,
							StatisticsTable statTable,Element baselineDefinition,int alarmId,String threadGroup,JobGroup jg,JobHistory jh){
		
		if(sumLevel.equals("D") ){
				return new BaselineDay(alarmId, threadGroup,jg,baselineId, time,"D", statTable,baselineDefinition,jh);
		}
		else if(sumLevel.equals("W") ){
			return new BaselineWeek(alarmId, threadGroup,jg,baselineId, time,"W", statTable,baselineDefinition,jh);	
		}
		else if(sumLevel.equals("M") ){
			return new BaselineMonth(alarmId, threadGroup,jg,baselineId,time,"M", statTable,baselineDefinition,jh);
		}
		
		// A null here is passed to addTask; the sum level is always D, W or M when it comes from
		// runBaseline.
		return null;
	}

	/**
	 * Call the main baseline calculation method and log any failure. 
	 */
	public void runTask() {

		try {
			runBaseline();
			
		} catch (Exception e) {
			m_baselineLogger.log(Level.SEVERE, "2000336", null,null, e);
		}

	}
	


	/**
	 * Retrieve the base-line parameters that user supplied them from the 
	 * process parameters of this alarm.
	 * 
	 * @return retrieve the calculation user parameters. 
	 */
	private HashMap<String , String> getParameters() throws PssInternalException {
		
		HashMap<String, String> hb = new HashMap<String, String>();
 
	        Document doc = InstanceParamsManager.getProcessParameters(m_alarmId,true);
			// Reads only the first row of the rowset; each child element name becomes a key with
			// its text as the value.
			Element row = doc.getRootElement().getChild("rowset").getChild("row");
			List<Element> l = XmlUtility.getChildren(row);
			for (Iterator<Element> i = l.iterator(); i.hasNext();) {
				Element item = i.next();
					hb.put(item.getName(),item.getText());
			}

		return hb;
	}

	
	
	/** 
	 * truncate temp table( before inserting values for new baseline process )
	 */
	protected void truncateTempTable() throws SQLException{
			
			Statement stmt = null;
				
			try{
				stmt = m_con.createStatement();
				// Work tables for weekday counts and month sums; commit keeps them empty for the
				// baseline tasks.
				stmt.execute("truncate table PS_PWND_NUM_DAYS");
				stmt.execute("truncate table PS_PWMS_MONTHS_SUM");
				m_con.commit();
				
				stmt.close();
				
			} catch (SQLException sqle) {
				if ( stmt != null) stmt.close();
				m_baselineLogger.log(Level.FINE, "-1", new StringBuffer().append("Fail to execute truncate statement. Rollback. ").append(sqle.getMessage()).toString(),null);
				m_con.rollback();
				throw sqle;
			}
	}


	public static void main(String[] args) {
		try{
			
			// Stand-alone run with fixed schedule values and alarm id 14; the exit code is 0 only
			// on success, and exceptions are ignored.
			BaselineHandler bh = new BaselineHandler(2,10,0,0,"WEEKS",1,14,"BASELINE",-1);
			bh.runBaseline();
			
			System.exit(0);
		
		}
		catch(Exception ex) {}
	}

}
