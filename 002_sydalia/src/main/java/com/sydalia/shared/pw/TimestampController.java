package com.sydalia.shared.pw;

import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.EnvironmentTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.SummaryTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

	/**
	 * Implements Actions on table PS_PWSC_SUMMARY_CONTROLLER,
	 * PS_PWNC_SNAPSHOT_CONTROLLER
	 *
	 */
	public class TimestampController {

		private final String INSERT_SUMMARY = "INSERT INTO PS_PWSC_SUMMARY_CONTROLLER (PWSC_PWII_INSTANCE_ID,PWSC_TABLE_NAME,PWSC_DATA_START_TIMESTAMP,PWSC_PROCESS_START_TIMESTAMP)"+
		" VALUES(?,?,?,?)";
		private final String DELETE_SNAPSHOT="DELETE FROM PS_PWNC_SNAPSHOT_CONTROLLER WHERE PWNC_PWII_INSTANCE_ID=? AND PWNC_TABLE_NAME = ?"+
		" AND PWNC_PROCESS_START_TIMESTAMP < ? AND PWNC_DATA_START_TIMESTAMP <=?";

		private final String DELETE_SUMMARY="DELETE FROM PS_PWSC_SUMMARY_CONTROLLER WHERE PWSC_PWII_INSTANCE_ID=? AND PWSC_TABLE_NAME = ?"+
		" AND PWSC_PROCESS_START_TIMESTAMP < ? AND PWSC_DATA_START_TIMESTAMP <=? ";
		private final String SELECT_DATA_START_SUMMARY = "SELECT MIN(PWSC_DATA_START_TIMESTAMP) FROM"+
		" PS_PWSC_SUMMARY_CONTROLLER WHERE "+
			 " PWSC_PWII_INSTANCE_ID=? AND PWSC_TABLE_NAME = ? AND PWSC_PROCESS_START_TIMESTAMP < ?";

		private final String INSERT_SAME_SUMMARY = "INSERT INTO PS_PWSC_SUMMARY_CONTROLLER (PWSC_PWII_INSTANCE_ID,PWSC_TABLE_NAME,PWSC_DATA_START_TIMESTAMP,PWSC_PROCESS_START_TIMESTAMP) ";

		public static Logger m_logger = LogService.loadLogger("com.sydalia.shared.pw",null,"IN","INBA",null,null,false,null);
		private static boolean isTCSet = false;
		private static TimestampController m_instance = null;

		private static HashMap<String, ArrayList<String>> snapshotTablesTime = new HashMap<String, ArrayList<String>>();
		private static HashMap<String, ArrayList<String>> snapshotTablesLoad = new HashMap<String, ArrayList<String>>();
		private static ArrayList<String> loadTablesWithSnapshots = null;

		private static final Object sync =new Object();

		private DdmlFilesReader ddml = null;

		// Class object used as the lock for singleton creation
		private static Class controllerClassRef;

		
		private TimestampController() 
		{
			// If the ddml reader or the snapshot lists fail, the error is logged and the instance
			// is still built, with whatever state was set before the failure.
			try{
				ddml = DdmlFilesReader.getInstance("pw");
				setSnapshotTablesList();
				
			}
			catch(PssInternalException pss)
				{m_logger.log(Level.WARNING,"2050062",null, null,pss);}
		}
		
		
	
	public static TimestampController getInstance()
	{
		// The lock is the TimestampController Class object itself, reached through an array's
		// component type, so every caller synchronizes on the same monitor.
		Class controllerClass = controllerClassRef;
        if (controllerClass == null) {
            controllerClass = (controllerClassRef = new TimestampController[0].getClass().getComponentType());
        }
        
        synchronized (controllerClass) {
        
		// isTCSet becomes true only once an instance exists, so a failed construction is retried
		// on the next call instead of being cached.
		if(!isTCSet){

			// Construction errors are passed on to the caller; a failed construction is not
			// cached.
			try
				{
				m_instance = new TimestampController();
				}
			catch (Exception e)
				{
				throw new RuntimeException(e);
				}

			if (null != m_instance)
				{
				isTCSet = true;
				}
			}
		}
		return m_instance;
	}

	
	/**
	 * Inserts records into Summary Controller Timestamp controller table if a
	 * table is defined as Identical in two or 3 levels.<br>
	 *  It checks for levels of the insertTableName.<br> Ex:
	 * Table SPRING_SUMMARY_TABLE_D , if the level of insertTableName is D it will
	 * create entries for W and M; W and M tables get no entries.<br>
	 * For ENVIRONMENT type tables set PWSC_PWII_INSTANCE_ID = 0
	 * @param con Connection object
	 * @param prefix Tables Prefix
	 * @param selectTableName Table Name
	 * @param insertTableName Table
	 * @throws PssInternalException
	 *
	 */
	public void addSameEntry(Connection con,String prefix,String selectTableName,String insertTableName)
		throws PssInternalException
		{
		// Same level rule as addEntry: D writes the "^W" and "^M" rows, W and M write nothing, any
		// other level writes one row under its own name.
		String sumLevel =	insertTableName.substring(insertTableName.lastIndexOf("_")+1);

		if(sumLevel.equals("D"))
			{
			insertSameEntry(con,prefix,selectTableName,insertTableName,"^W");
			insertSameEntry(con,prefix,selectTableName,insertTableName,"^M");
			}
		else if(sumLevel.equals("W") || sumLevel.equals("M") )
			{
			return;
			}
		else
			{
			insertSameEntry(con,prefix,selectTableName,insertTableName, "");
			}
		}

	private synchronized void insertSameEntry(Connection con,String prefix,String selectTableName,String insertTableName, String addOn)
		throws PssInternalException
		{
		Statement stmt = null;

		try{
		// Environment tables select the literal 0 as instance and drop the GROUP BY, so they get
		// one row under instance 0; other tables get one row per instance found in
		// selectTableName.
		String select = " SELECT "
							   +changeEnvString(prefix+"_PWII_INSTANCE_ID,","0,",insertTableName)
							   +"'"+insertTableName + addOn+"', "
							   +"MIN("+prefix+"_TIMESTAMP), MIN("+prefix+"_RECIEVED_TIMESTAMP) FROM "
							   +selectTableName
							   +changeEnvString(" GROUP BY "+prefix+"_PWII_INSTANCE_ID","",insertTableName);

           stmt = con.createStatement();
           // Two rows are written per instance: this one with the earliest data and received
           // timestamps, the next with the latest. A source holding instances 1 and 2 yields four
           // rows.
           stmt.execute( INSERT_SAME_SUMMARY + select);

			select = " SELECT "+changeEnvString(prefix+"_PWII_INSTANCE_ID,","0,",insertTableName)
								+"'"+insertTableName + addOn+"', "
							   +"MAX("+prefix+"_TIMESTAMP), MAX("+prefix+"_RECIEVED_TIMESTAMP) FROM "
							   +selectTableName
							   +changeEnvString(" GROUP BY "+prefix+"_PWII_INSTANCE_ID","",insertTableName);

			// Both inserts share one statement. If the second insert fails, the MIN rows already
			// written are not removed here.
			stmt.execute(INSERT_SAME_SUMMARY + select);
			}
		catch(Exception e)
				{throw new InfraException(e,"insert failed");}
		finally
			{
			if (stmt!= null)
				{
				try{stmt.close();}catch(Exception e){}
				}
			}
		}

	/**
	 * Returns textToReplace for environment tables, whether a plain EnvironmentTable or a
	 * SummaryTable typed "ENVIRONMENT" in any case, and text for every other table.
	 */
	private String changeEnvString(String text,String textToReplace,String tableName)throws PssInternalException
		{
		Table table = ddml.getTable(tableName,true) ;
		if(table instanceof EnvironmentTable ||(table instanceof SummaryTable && ((SummaryTable)table).getTableType().equalsIgnoreCase("ENVIRONMENT")))
			return textToReplace;
		else
			return text;
		
		}

	/**
	 * Creates a Record for Summary Controller Table
	 * @param con
	 * @param tableName
	 * @param instance
	 * @param processStartTime: process start timestamp of the record
	 * @param dataStartTime: data start timestamp of the record
	 * @throws PssInternalException
	 *
	 */
	private void insertSummaryRecord(Connection con,String tableName,int instance,Timestamp processStartTime,Timestamp dataStartTime)
		throws PssInternalException
		{
		PreparedStatement pstmt=null;
		try{
			pstmt = con.prepareStatement(INSERT_SUMMARY);
			pstmt.setInt(1,instance);
			pstmt.setString(2,tableName);
			// Column order in INSERT_SUMMARY is data start, then process start, the reverse of the
			// parameter order.
			pstmt.setTimestamp(3,dataStartTime);
			pstmt.setTimestamp(4, processStartTime);
			pstmt.executeUpdate();
		}
		catch(Exception e)
			{
			throw new InfraException(e,"insert failed");
			}
		finally{
			if(pstmt!=null)
				{
				try{pstmt.close();}catch(Exception e){}
				}
			}
		}

	/**
	 * Creates records in Summary Controller.
	 * For a D level table two entries (^W and ^M) are made, W and M level tables get no entry,
	 * any other table gets one entry.
	 * If the table is a statistics table without a next level table, no entry is made
	 * @param con
	 * @param tableName
	 * @param instance
	 * @param processStartTime: process start timestamp of the record
	 * @param dataStartTime: data start timestamp of the record
	 * @throws PssInternalException
	 *
	 */
	public synchronized void addEntry(Connection con,String tableName,int instance,Timestamp processStartTime,Timestamp dataStartTime)
		throws PssInternalException
		{

		// The level is the text after the last underscore, so "X_SUM_D" gives "D"; a name without
		// an underscore is taken whole as its level.
		String sumLevel = tableName.substring(tableName.lastIndexOf("_")+1);

		Table table = ddml.getTable(tableName,true) ;
		// A statistics table with no next level table gets no controller row at all.
		if(table instanceof StatisticsTable && ((StatisticsTable)table).getNextLevelTableName() == null)
			{
				return;
			}

		// A D level table gets one row per higher level, named with "^W" and "^M" appended, for
		// example "X_D^W" and "X_D^M"; W and M tables get no row of their own.
		if(sumLevel.equals("D"))
			{
			insertSummaryRecord(con,tableName+"^W",instance,processStartTime,dataStartTime);
			insertSummaryRecord(con,tableName+"^M",instance,processStartTime,dataStartTime);
			}
		else if(sumLevel.equals("W") || sumLevel.equals("M") )
			{
			return;
			}
		else{
			insertSummaryRecord(con,tableName,instance,processStartTime,dataStartTime);
			}
		}

	/**
	 * Deletes matching records from Summary Controller Table
	 * @param con Connection object
	 * @param tableName
	 * @param instance
	 * @param processStartTime
	 * @param dataStartTime
	 * DELETE FROM PS_PWSC_SUMMARY_CONTROLLER
	 * WHERE PWSC_PWII_INSTANCE_ID=? AND PWSC_TABLE_NAME = ? AND PWSC_PROCESS_START_TIMESTAMP < ? AND PWSC_DATA_START_TIMESTAMP <=?
	 *
	 * @throws SQLException
	 *
	 */
	public void deleteSummaryTimestamps(Connection con,String tableName,int instance,Timestamp processStartTime,Timestamp dataStartTime)
		throws SQLException
		{
		PreparedStatement pstmt = null;
		try{

			pstmt = con.prepareStatement(DELETE_SUMMARY);

			pstmt.setInt(1,instance);
			pstmt.setString(2,tableName);

			// Both bounds go through the nullable setter, unlike deleteSnapshotTimestamps, which
			// passes its timestamps straight to setTimestamp.
			DBUtilities.setPwNullableTimestamp(pstmt,3,processStartTime);
			DBUtilities.setPwNullableTimestamp(pstmt,4,dataStartTime);

			// Only rows whose process started strictly before processStartTime and whose data
			// starts at or before dataStartTime are removed.
			pstmt.executeUpdate();
		}
		finally{
			if(pstmt!=null)
				{
				pstmt.close();
				}
			}
		}

	/**
	 * Deletes matching records from Snapshot Controller Table
	 * @param con Connection object
	 * @param tableName
	 * @param instance
	 * @param processStartTime
	 * @param dataStartTime
	 * DELETE FROM PS_PWNC_SNAPSHOT_CONTROLLER
	 * WHERE PWNC_PWII_INSTANCE_ID=? AND PWNC_TABLE_NAME = ? AND PWNC_PROCESS_START_TIMESTAMP < ? AND PWNC_DATA_START_TIMESTAMP <=?
	 *
	 * @throws SQLException
	 *
	 */
	public void deleteSnapshotTimestamps(Connection con,String tableName,int instance,Timestamp processStartTime,Timestamp dataStartTime)
		throws SQLException
		{
		PreparedStatement pstmt = null;
		try{

			pstmt = con.prepareStatement(DELETE_SNAPSHOT);

			pstmt.setInt(1,instance);
			pstmt.setString(2,tableName);
			pstmt.setTimestamp(3,processStartTime);
			pstmt.setTimestamp(4,dataStartTime);

			pstmt.executeUpdate();
		}
		finally{
			if(pstmt!=null)
				{
				pstmt.close();
				}
			}
		}


	/**
	 * Getting the start timestamp range from Summary Controller Table
	 * @param con				: Connection
	 * @param tableName			: summary table for which start timestamp need to be fetched
	 * @param instance			: pwii_instance_id
	 * @param processStartTime	: only records with an earlier process start timestamp are considered
	 * @return Timestamp object—the starting point in the time range for a summary table for the specific pwii_instance_id
	 * @throws SQLException
	 *
	 */
	public Timestamp selectSummaryTimestamp(Connection con,String tableName,int instance,Timestamp processStartTime)
		throws SQLException
		{
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		Timestamp startData = null;
		try{

			pstmt = con.prepareStatement(SELECT_DATA_START_SUMMARY);

			pstmt.setInt(1,instance);
			pstmt.setString(2,tableName);
			DBUtilities.setPwNullableTimestamp(pstmt,3,processStartTime);

			rset = pstmt.executeQuery();
			// MIN over no matching rows still returns one row holding NULL, so null comes back
			// when no earlier record exists.
			if(rset.next())
				{
				startData = rset.getTimestamp(1);
				}
			return startData;
		}
		finally{
			if(pstmt!=null)
				{
				pstmt.close();
				}
			}
		}


	/**
	 * Rebuilds the snapshot lists from the ddml definitions: snapshots refreshed on load
	 * are mapped by their source statistics tables, all others by snapshot name.
	 * @throws PssInternalException
	 */
	public static void setSnapshotTablesList()throws PssInternalException{

		// The lists are rebuilt as new objects under sync, so readers never see a half-filled
		// list; references handed out earlier keep pointing at the previous objects.
		synchronized(sync){
			
			DdmlFilesReader ddml = DdmlFilesReader.getInstance("pw");
			loadTablesWithSnapshots = new ArrayList<String>();
			snapshotTablesLoad = new HashMap<String, ArrayList<String>>() ;
			snapshotTablesTime = new HashMap<String, ArrayList<String>>() ;

			List<Table> tables = ddml.getSnapshotsTables();
			Table snapshotTable = null;

			for(int counter =0;counter< tables.size();counter++)
			 {
				boolean loadRate = false;
				snapshotTable = tables.get(counter);
				String fromList = snapshotTable.getSource();
				String refreshRate = snapshotTable.getSnapshotRefreshRate();
				String snapshotName = snapshotTable.getName();
				// A snapshot without a refresh rate fails here with a NullPointerException.
				loadRate = refreshRate.equals("LOAD");
				ArrayList<String> list = new ArrayList<String>();

				// Without a source the snapshot is stored with the marker "FULL TEXT"; a LOAD
				// snapshot needs a source, so it is rejected.
				if(fromList == null)
					{
						list.add("FULL TEXT");	
						if(loadRate)throw new InfraException(null,m_logger.getMSGTranslation("2050061", null, new Object[]{snapshotName}));
						
					}
					else{
			 				StringTokenizer tokenizer = new StringTokenizer(fromList,",");
		 					String tableName = null;
		 					Table t = null;
		 					boolean notFound = true;
		 					while (tokenizer.hasMoreTokens())
		 					 {
		 							tableName = tokenizer.nextToken();
		 							tableName = tableName.trim();
		 							// Source names that are not defined in ddml are skipped
		 							// without error.
		 							if((t =(ddml.getTable(tableName,false)) )!= null)
		 								{

		 								// A LOAD snapshot may only read tables that have no source
		 								// of their own.
		 								if(t.getSource() != null && loadRate) throw new InfraException(null,m_logger.getMSGTranslation("2050060", null, new Object[]{snapshotName}));
		 								// Only statistics tables are kept as sources; other
		 								// defined tables are left out of the list.
		 								if(t instanceof StatisticsTable)
		 									{
		 										notFound = false;
		 										list.add(tableName);
		 										// A statistics table used by several snapshots is
		 										// added here once per snapshot, so this list can
		 										// hold duplicates.
		 										loadTablesWithSnapshots.add(tableName);
		 									}

		 								}
		 					  	}//end of while

		 					// A LOAD snapshot needs at least one statistics source; the message
		 					// names the last token read.
		 					if(loadRate && notFound) throw new InfraException(null,m_logger.getMSGTranslation("2050059", null, new Object[]{snapshotName,tableName}));

					}// (else)

					// LOAD snapshots are indexed by each source statistics table, mapping it to
					// all snapshots it feeds; the rest are keyed by snapshot name.
					if( loadRate)
						{
						for(int i=0;i<list.size();i++)
							{
							if(snapshotTablesLoad.containsKey(list.get(i)))
								{
									ArrayList<String> values = snapshotTablesLoad.get(list.get(i));
									values.add(snapshotName);
									snapshotTablesLoad.put(list.get(i),values);
								}
								else
								{
									ArrayList<String> values = new ArrayList<String>();
									values.add(snapshotName);
									snapshotTablesLoad.put(list.get(i),values);
								}

							}
						}
					else{
							// A later snapshot with the same name replaces the earlier entry.
							snapshotTablesTime.put(snapshotName,list);
						}

			} //end of for

		}//end of sync
	}

	/**
	 * Returns the map itself, not a copy; the lock covers only reading the field.
	 */
	public HashMap<String,ArrayList<String>> getSnapshotTimeList()
		{
			synchronized(sync){
				return snapshotTablesTime;
			}
		}

	public HashMap<String,ArrayList<String>> getSnapshotLoadList()
		{
			synchronized(sync){
				return snapshotTablesLoad;
			}
		}

	/**
	 * True only for statistics tables that feed at least one LOAD snapshot.
	 */
	public boolean doesTableHasSnapshot(String tableName)
		{
			synchronized(sync){
				return snapshotTablesLoad.containsKey(tableName);
			}
		}

	public ArrayList<String> getLoadTablesWithSnapshots()
		{
			synchronized(sync){
				return loadTablesWithSnapshots;
			}
		}
}
