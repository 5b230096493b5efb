/*
 * Loads the snapshot tables that depend on a just-loaded table. loadSnapshots reads the snapshot
 * list for that table from the DDML reader's SnapshotHolder and handles each entry in turn. For
 * each entry it creates time range managers, registers the partition names to share-lock, takes
 * the share lock, runs a SnapshotOtherTable load and updates the time ranges from the temporary
 * table. One list of time range managers spans the whole call and is cleared in a finally block.
 */
package com.sydalia.shared.dbms.snapshots;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.SnapshotHolder;
import com.sydalia.shared.ddml.tables.EnvironmentTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.loader.LoadedInstanceInformation;
import com.sydalia.shared.partition.Partition;
import com.sydalia.shared.partition.PartitionHandler;
import com.sydalia.shared.partition.PartitionLockManagerHolder;
import com.sydalia.shared.pw.TimeRangeTableManager;
import com.sydalia.shared.util.communication.PreciseServer;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SnapshotHandler
{
	public static final String SNAPSHOT = "SNAPSHOTS";

	private Logger logger = LogService.loadLogger("com.sydalia.shared.dbms.snapshots", null, "IN", "INBA", null, null, false, null);

	ConnectionManager cm = null;
	
	int maxThreads = 5;

	protected PartitionLockManagerHolder m_partitionLockManagerHolder = null;
	
	public SnapshotHandler(PartitionLockManagerHolder partitionLockManagerHolder)
	{
		m_partitionLockManagerHolder = partitionLockManagerHolder;
	}

	//This is the snapshots list
	private SnapshotHolder snapshotHolder = null;

	public void loadSnapshots(Connection con, String loadedTable, String temporaryTable, LoadedInstanceInformation[] lii, 
			JobGroup jobGroup, DdmlFilesReader dfr)  throws PssInternalException
	{
		// This collects every time range manager created for any snapshot in this call, so the
		// finally block can clear their statements even when a snapshot load throws.
		ArrayList<TimeRangeTableManager> insertTrtms = new ArrayList<TimeRangeTableManager>();
		
		snapshotHolder = dfr.getSnapshotHolder();

		HashMap<String, ArrayList<String>>snapshots = snapshotHolder.getSnapshotLoadList();
		ArrayList<String> snapshotTables = snapshots.get(loadedTable);


		try 
		{
			for(int i=0; i<snapshotTables.size(); i++)
			{
				loadOneSnapshot(con, loadedTable, temporaryTable, lii, jobGroup, insertTrtms, snapshotTables, i, dfr);
			}
		}
		finally
		{
			for (int i = 0; i < insertTrtms.size(); i++) 
			{
				insertTrtms.get(i).clearStatement();
			}
		}
	}
	

	private void loadOneSnapshot(Connection con, String loadedTable,
			String temporaryTable, LoadedInstanceInformation[] lii,
			JobGroup jobGroup, ArrayList<TimeRangeTableManager> insertTrtms, 
			ArrayList<String> snapshotTables, int i, DdmlFilesReader dfr) throws PssInternalException
	{
		
		String snapshot = snapshotTables.get(i);
		Table snapshotTable = dfr.getTable(snapshot,true);


		// Environment tables use instance 0 and only the first loaded instance's range, so lii
		// needs at least one element. The StatisticsTable cast requires the environment table to
		// be one as well.
		if (snapshotTable instanceof EnvironmentTable)
		{	
			// The connection must be a ConnectionTimestamp, whose pool type selects the partition
			// handler. A null handler means no partitions are created or registered for sharing.
			PartitionHandler ph = PartitionHandler.handlerFactory(snapshotTable,
					((ConnectionTimestamp)con).getPoolType());
			Timestamp startTime = lii[0].getPrevStartTime();
			Timestamp endTime = lii[0].getEndTime();

			
			// need to update the time range type
			TimeRangeTableManager insertTrtm = new TimeRangeTableManager(con, 0, snapshotTable.getName(),((StatisticsTable)snapshotTable).getSummaryLevel());
			insertTrtms.add(insertTrtm);
			
			if(ph!=null)
			{
				List<Partition> partitionsList = ph.createPartition(0, con, startTime, endTime, ((StatisticsTable)snapshotTable).getSummaryLevel());
				m_partitionLockManagerHolder.fillPartitionNamesForShare(partitionsList, snapshotTable.getName());
			}
		}

		else if(snapshotTable instanceof StatisticsTable)
		{
			// we are going to load to this table; collect its partitions for the share lock
			PartitionHandler ph = PartitionHandler.handlerFactory(snapshotTable,
					((ConnectionTimestamp)con).getPoolType());
			// for all instances we need to do the full check on this table
			for (int j = 0; j < lii.length; j++)
			{
				// Each loaded instance gets its own manager and its own partitions over its
				// previous-start to end range.
				Timestamp startTime = lii[j].getPrevStartTime();
				Timestamp endTime = lii[j].getEndTime();
				int instance = lii[j].getInstanceID();

				// need to update the time range type
				TimeRangeTableManager insertTrtm = new TimeRangeTableManager(con, instance, snapshotTable.getName(), ((StatisticsTable)snapshotTable).getSummaryLevel());
				insertTrtms.add(insertTrtm);

				if(ph!=null)
				{
					List<Partition> partitionsList = ph.createPartition(instance, con, startTime, endTime, ((StatisticsTable)snapshotTable).getSummaryLevel());
					m_partitionLockManagerHolder.fillPartitionNamesForShare(partitionsList,  snapshotTable.getName());
					// Besides the partition names, the table name itself is registered for a share
					// lock, once per instance.
					m_partitionLockManagerHolder.addOnePartitionNameForShare(snapshotTable.getName(), snapshotTable.getName());
				}
			}			
		}		// lock the partitions we are going to load.
		try
		{
			// The share lock is taken only after all names are registered. A table of neither type
			// registers nothing but is still loaded.
			m_partitionLockManagerHolder.aquireShare();
		
			pwLoadSnapshot(snapshotTable, temporaryTable, lii, loadedTable, jobGroup, con );
		
			// need to update the table range we just loaded
			for (int j = 0; j < insertTrtms.size(); j++)
			{
				TimeRangeTableManager insertTrtm = insertTrtms.get(j);
				logger.fine("Updating table range on " + insertTrtm.getTableName() + " loadedTable=" + loadedTable + " instance=" +
						insertTrtm.getInstanceId());
				insertTrtm.updateMinMaxFromTempTable(temporaryTable,loadedTable);
				insertTrtm.clearStatement();	
			}
		}
		finally
		{
			// The share is released here only when no temporary table was given; otherwise it
			// stays held after this method returns.
			if(temporaryTable == null)
			{
				m_partitionLockManagerHolder.releaseShare();
			}
		}
	}



	private void pwLoadSnapshot(Table snapshotTable, String temporaryTable,
			LoadedInstanceInformation[] lii, String loadedTable, JobGroup jobGroup, Connection con) throws PssInternalException
	{
			SnapshotOtherTable aggrTable = null;
			try
			{
				aggrTable = new SnapshotOtherTable(temporaryTable, snapshotTable, loadedTable, con,jobGroup, lii);
				aggrTable.performSnapshot();
				// Error properties are logged at FINER only after performSnapshot completes
				// without throwing.
				aggrTable.logErrorProperties(Level.FINER);
			}
			// only log the severe here
			// we may have a couple of different throws here
			catch (Exception e)
			{
				// Any exception is logged at SEVERE with message 2050056 and the table name, then
				// rethrown as an InfraException carrying the translated text of the same message.
				logger.log(Level.SEVERE,"2050056",null, new Object[]{snapshotTable.getName()},e);	
				throw new InfraException(e, logger.getMSGTranslation("2050056",null, new Object[]{snapshotTable.getName()}));	
			}
	}



	/**
	 * Starts the PW listeners, printing but tolerating a start failure. It then fills the snapshot
	 * table list from the pw DDML reader, opens a pw connection, commits and exits.
	 */
	public static void main(String args[]) throws Exception
	{
		//	Start a basic Precise server.
		try
		{
			PreciseServer ps = new PreciseServer("PW");
			ps.startListeners();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		SnapshotHolder.setSnapshotTablesList(DdmlFilesReader.getInstance("pw"));
		Connection con = ConnectionManager.getInstance().getConnection("pw");

		int[] instances = new int[2];

		instances[0] = 1004;
		instances[1] = 1016;
		con.commit();

		System.exit(0);
	}
}
