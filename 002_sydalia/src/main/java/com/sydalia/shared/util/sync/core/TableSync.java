/*
 * Synchronises one configured table from a source to a destination through a DbAccessMgr that
 * pairs a source handler with a destination handler, both chosen from the configured handler-type
 * strings. A run first builds the handlers and registers dependencies, then checks scheduler
 * permissions and required tables. It then copies rows inside one transaction using the configured
 * algorithm: full reload, full reload gated by update time, or incremental by update and create
 * times. Tables synced without error are added to a shared list that later TableSync instances
 * consult for dependency checks. Background runs finish with a row-count check for the diff types,
 * which can trigger a full reload.
 */
package com.sydalia.shared.util.sync.core;

import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.sync.DataProvider.DataInterface;
import com.sydalia.shared.util.sync.DataProvider.DbAccessMgr;
import com.sydalia.shared.util.sync.DataProvider.DstDbAccessInterface;
import com.sydalia.shared.util.sync.DataProvider.DstJDBCDbAccess;
import com.sydalia.shared.util.sync.DataProvider.DstMsgDbAccess;
import com.sydalia.shared.util.sync.DataProvider.DstMsgNoDbAccess;
import com.sydalia.shared.util.sync.DataProvider.DstMsgNoDbAccessNotifyOnly;
import com.sydalia.shared.util.sync.DataProvider.SrcDbAccessInterface;
import com.sydalia.shared.util.sync.DataProvider.SrcJDBCDbAccess;
import com.sydalia.shared.util.sync.SyncLogger;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance holds state for a single pass over one TableConfig, including the handler manager
 * built in run and the change flag set by the algorithms.
 */
public class TableSync
{	
	/**
	 * Marker values read from the source's deleted field; both are compared case-insensitively, so
	 * "T" and "F" also match.
	 */
	final static String TRUE = "t";
	final static String FALSE = "f";
	final static long DELAY_FOR_DELETED = 14*24*60*60*1000L;		// 14 days
	final static long HOUR_MILLIS = 60*60*1000;
	
	private static Logger m_logger = SyncLogger.getLogger();
	DbAccessMgr dbAccessMgr;
	TableConfig m_table = null;
	/**
	 * The source's newest update time, read by each algorithm except full, and written to the
	 * destination as its new high-water mark after rows are copied.
	 */
	Timestamp srcMaxUpdateTime = null;
	boolean useSyncManagerForDst = false;
	/**
	 * Shared across TableSync instances: destination table names that synced without error. When
	 * null, dependency checks and recording are both skipped.
	 */
	List<String> m_dependencySynchronizedTables;
    /**
     * Starts true; the incremental algorithms clear it when the source has nothing newer, so
     * runWorker skips the commit for that pass.
     */
    boolean m_dataWasChanged = true;
    /**
     * Only when this is set does a background run consult the Controller and the "pw" product
     * check.
     */
    boolean m_firstSyncInFile;
	
	public TableSync(TableConfig table , List<String> dependencySynchronizedTables,boolean firstSyncInFile) 
	{
		m_table = table;
		m_dependencySynchronizedTables = dependencySynchronizedTables;
		m_firstSyncInFile = firstSyncInFile;
	}
	
    /**
     * Returns true when the sync completed or was deliberately skipped, and false when the manager
     * is invalid, the Controller refuses, or any exception occurs. Exceptions from chooseHandlers
     * and setDependencies are thrown before the try, so they propagate to the caller instead of
     * being logged here.
     */
    public boolean run(boolean isBackgroundProcess) throws PssInternalException    
	{
    	TaskParameters taskParameters = new TaskParameters();
		m_logger.fine("Starting sync step for\n" + 
				m_table.getSrcNode().getHandlerName() + "\n" + 
				m_table.getSrcNode().getTableName() + "\n" + 
				m_table.getSrcNode().getConnectionPool() + "\n" + 
				m_table.getDstNode().getHandlerName() + "\n" +
				m_table.getDstNode().getTableName() + "\n" + 
				m_table.getDstNode().getConnectionPool());
		chooseHandlers();
		
		// The TaskParameters filled here are the same object later passed to canRun and reTest.
		boolean hasDependencies = dbAccessMgr.setDependencies(taskParameters);
		try
		{
			return runWorker(isBackgroundProcess, taskParameters, hasDependencies);
		}
		catch (Exception e)
		{		
			handleError(e);

			// Only background runs with dependencies ask the Controller to retest the "Sync" task
			// after a failure; foreground runs just report false.
			if (isBackgroundProcess && hasDependencies)
			{
				Controller.getInstance().reTest("Sync", taskParameters);				
			}			
		}
		
		return false;
	}

	/**
	 * Check order matters: validity first, then scheduler gating, then dependency check, and only
	 * after that is a transaction opened, so a refusal never leaves an open transaction.
	 */
	private boolean runWorker(boolean isBackgroundProcess, TaskParameters taskParameters, boolean hasDependencies) throws PssInternalException
	{
		if (!dbAccessMgr.isValid())
		{
			m_logger.fine("manager not valid - exit");
			return false;
		}
		
		if (isBackgroundProcess && m_firstSyncInFile) 
		{
			if (hasDependencies)
			{
				if (!Controller.getInstance().canRun("Sync", taskParameters))
				{
					return false;
				}				
			}

			// For a destination pool named "pw": if the focal product is installed anywhere, the
			// "SyncToPw" permission is also required. Otherwise true is returned without syncing,
			// so the table counts as done, although it is not added to the dependency list.
			if (m_table.getDstNode().getConnectionPool() != null && m_table.getDstNode().getConnectionPool().equals("pw"))
			{
				if (RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb())
				{
					if (!Controller.getInstance().canRun("SyncToPw", taskParameters))
					{
						return false;
					}							
				}
				else
				{
					return true;
				}
			}
		}

		// Throws an InfraException when a required table is missing from the shared list; run
		// catches it and returns false.
		dependencyCheck();
		
		dbAccessMgr.openTransaction();
		
		runSyncAlgorithm();

        // When nothing changed, the commit is skipped and cleanup still runs.
        if (m_dataWasChanged)
        {
            dbAccessMgr.commitTransaction();
        }

        dbAccessMgr.cleanup();
		
        // The name is recorded only after commit and cleanup succeed, so any later table that
        // depends on it sees it only after a successful pass.
        if (m_dependencySynchronizedTables != null)
        {
            m_dependencySynchronizedTables.add(m_table.getDstNode().getTableName());
        }

        // Integrity checks use their own transaction after the main one has been committed and
        // cleaned up.
        if (isBackgroundProcess)
		{
			integrityChecks();
		}

        m_logger.fine("Ending sync step");		

		return true;
	}
	
	/**
	 * Logs message 1001100 with the source and destination node details, using "none" when the
	 * alias is null, then rolls back and releases resources.
	 */
	private void handleError(Exception e) throws PssInternalException 
	{
		String errmsg = "error in table sync";
		String alias = m_table.getDstNode().getAlias();
		if (alias == null)
			alias = "none";
		Object[] parms = {
				
		    m_table.getSrcNode().getHandlerName(),
		    m_table.getSrcNode().getTableName(),
		    m_table.getSrcNode().getConnectionPool(),
		    m_table.getDstNode().getHandlerName(),
		    m_table.getDstNode().getTableName(),
		    m_table.getDstNode().getConnectionPool(),
		    alias,
			errmsg
		};
		
		m_logger.config("1001100", errmsg, parms, e);
		
		// The inner catch lets cleanup run even if cancelTransaction fails. The outer catch
		// swallows cleanup errors so the caller still gets run's false result.
		try {
			if (dbAccessMgr != null) {
				try { dbAccessMgr.cancelTransaction(); }
				catch (Exception e2) { /* do nothing */ }
				dbAccessMgr.cleanup();
			}
		}
		catch (Exception e2) { /* do nothing */ }
	}
	
	/**
	 * Every entry in the table's dependency list must already be in the shared list. For example,
	 * dependencies [A, B] with shared list [A] fail on B.
	 */
	private void dependencyCheck() throws PssInternalException {
		List<String> dependencies = m_table.getTableDependencies();
		if (dependencies != null && dependencies.size() > 0) {
			for (String table : dependencies) {
				if (m_dependencySynchronizedTables != null && !m_dependencySynchronizedTables.contains(table)) {
					throw new InfraException(null, "Dependency check failed. table " +
						m_table.getDstNode().getTableName() + " depends on a successful synchronization" +
						" of table " + table);
				}
			}
		}
	}

	private void chooseHandlers() throws PssInternalException {
		
		String srcHandlerType = m_table.getSrcNode().getHandlerType();
		SrcDbAccessInterface srcHandler = getSrcHandler(srcHandlerType);
		
		String dstHandlerType = m_table.getDstNode().getHandlerType();
		DstDbAccessInterface dstHandler = getDstHandler(dstHandlerType);
		
		dbAccessMgr = new DbAccessMgr(srcHandler, dstHandler);
		
	}
	/**
	 * Only "jdbc" is accepted for sources; null or any other string throws InfraException.
	 */
	private SrcDbAccessInterface getSrcHandler(String name) throws PssInternalException {
		
		if (name == null)
			throw new InfraException(null, "handler type must be specified");
		
		if (name.equals("jdbc")) {
			return new SrcJDBCDbAccess(m_table);
		}
		
		else 
			throw new InfraException(null, "wrong handler type chosen(" + name + ")");		
	}
	/**
	 * Accepts "jdbc", "msg", "msg-no-db" and "msg-no-db-notify-only", with exact case-sensitive
	 * matches; anything else, including null, throws.
	 */
	private DstDbAccessInterface getDstHandler(String name) throws PssInternalException {
		
		if (name == null)
			throw new InfraException(null, "handler type must be specified");
		
		if (name.equals("jdbc")) {
			return new DstJDBCDbAccess(m_table);
		}
		
		else if (name.equals("msg")) {
			return new DstMsgDbAccess(m_table);
		}
		
		else if (name.equals("msg-no-db")) {
			return new DstMsgNoDbAccess(m_table);
		}
		
		else if (name.equals("msg-no-db-notify-only")) {
			return new DstMsgNoDbAccessNotifyOnly(m_table);
		}
		
		else 
			throw new InfraException(null, "wrong handler type chosen(" + name + ")");		
	}
	/**
	 * For "diff", only the counts without deleted rows are compared. For "diff_keep_deleted",
	 * counts with deleted rows are checked first, then counts without them. Other sync types open
	 * and commit a transaction with no checks.
	 */
	private void integrityChecks() throws PssInternalException {
		
		dbAccessMgr.openTransaction();
		
 		if ("diff".equals(m_table.getSyncType())) {
 			checkIntegrity(false);
		}		
		
 		else if ("diff_keep_deleted".equals(m_table.getSyncType())) {
			checkIntegrity(true);
			checkIntegrity(false);
		}		

		dbAccessMgr.commitTransaction();
		dbAccessMgr.cleanup();
	}
	/**
	 * An unknown sync type throws InfraException inside the open transaction; run's error handler
	 * then cancels it.
	 */
	private void runSyncAlgorithm() throws PssInternalException {
		
		if ("full".equals(m_table.getSyncType())) {
			runFull();
		}
		else if ("full_update_without_time".equals(m_table.getSyncType())){
			runFullUpdate(false);
		}
		else if ("full_update".equals(m_table.getSyncType())) {
			runFullUpdate(true);
		}
		else if ("diff".equals(m_table.getSyncType())) {
			runDiff();			
		}
		else if ("diff_keep_deleted".equals(m_table.getSyncType())) {
			runDiffKeepDeleted();
		}
		
		else if ("diff_update".equals(m_table.getSyncType())) {
			
			runDiffUpdate();			
		}
		else {
			
			throw new InfraException(null, "unknown sync algorithm (" 
									+ m_table.getSyncType() + ")");
		}
	}	
	
	/**
	 * Empties the destination, then inserts every source row. It is called for "full" and also by
	 * checkIntegrity to repair a count mismatch. For JDBC sources, getAllRows receives false when
	 * the sync type is "diff" and true otherwise.
	 */
	private void runFull() throws PssInternalException {
		
		m_logger.fine("entering runFull");
		
		dbAccessMgr.getDst().deleteAll();		
		SrcDbAccessInterface src = dbAccessMgr.getSrc();
		
		Iterator<?> iter;
		if (src instanceof SrcJDBCDbAccess)
		{
			SrcJDBCDbAccess jdbcSrc = (SrcJDBCDbAccess)src;
			if (m_table.getSyncType().equals("diff"))
				iter = jdbcSrc.getAllRows(false);
			else
				iter = jdbcSrc.getAllRows(true);
		}
		else
			iter = src.getAllRows();
		
		while (iter.hasNext()) {
			
			m_logger.fine("runFull insert");
			dbAccessMgr.getDst().insert((DataInterface) iter.next());
		}
		m_logger.fine("exiting runFull");
	}
	
	/**
	 * For "full_update", the reload is skipped when the source and destination max update times
	 * are equal to the millisecond. For "full_update_without_time", the reload always happens.
	 * m_dataWasChanged stays true either way, so runWorker still commits.
	 */
	private void runFullUpdate(boolean checkTimes) throws PssInternalException {
		
		m_logger.fine("entering runFullUpdate");
		
		srcMaxUpdateTime = dbAccessMgr.getSrcMaxUpdateTime();
		m_logger.fine("srcMaxUpdateTime = " + srcMaxUpdateTime.toString());
		
		if (checkTimes) {
			Timestamp dstMaxUpdateTime = dbAccessMgr.getDstMaxUpdateTime();
			if (dstMaxUpdateTime.getTime() == srcMaxUpdateTime.getTime()) {
				
				m_logger.fine("up to date");
				return;
			}
		}

		dbAccessMgr.getDst().deleteAll();

		Iterator<?> iter = dbAccessMgr.getSrc().getAllRows();
		while (iter.hasNext()) {
			
			m_logger.fine("Inserting record");
			dbAccessMgr.getDst().insert((DataInterface) iter.next());
		}

		m_logger.fine("Setting destination new update time");
		dbAccessMgr.getDst().setDstMaxUpdateTime(srcMaxUpdateTime);
	}
	
	/**
	 * Passes a Timestamp through unchanged, converts java.sql.Date using its epoch milliseconds,
	 * and casts anything else, so null stays null and other types throw ClassCastException.
	 */
	private Timestamp makeTimestamp(Object o)
	{
		// convert from java.sql.Date to java.sql.Timestamp 
		if (o instanceof Timestamp)
			return (Timestamp)o;			
		
		if (o instanceof java.sql.Date) {
			java.sql.Date d = (java.sql.Date)o;
			Timestamp t = new Timestamp(d.getTime());
			return t;
		}
		else
			return (Timestamp)o;
	}

	/**
	 * Incremental sync keyed on the destination's high-water mark. For example, with a mark of
	 * 10:00 and a source max of 10:30, rows updated after 10:00 are processed and the mark becomes
	 * 10:30.
	 */
	private void runDiff() throws PssInternalException {

		m_logger.fine("entering runDiff");
		
		srcMaxUpdateTime = dbAccessMgr.getSrcMaxUpdateTime();
		Timestamp maxUpdateTime = dbAccessMgr.getDstMaxUpdateTime();
		
		m_logger.fine("srcMaxUpdateTime = " + srcMaxUpdateTime.toString() + "~" +
						"maxUpdateTime (destination) = " + maxUpdateTime.toString());
		
		// A source max at or before the destination mark means nothing new, so the flag is cleared
		// and the commit skipped.
		if (srcMaxUpdateTime.getTime() <= maxUpdateTime.getTime()) {
			
			m_logger.fine("no update required");
			m_dataWasChanged = false;
			return;
		}
		
		Iterator<?> iter = dbAccessMgr.getSrc().getUpdatedRows(maxUpdateTime);
		
		while (iter.hasNext()) {
			
			m_logger.fine("Handling update rows");
			DataInterface di = (DataInterface) iter.next();
			
			Timestamp createdTime = makeTimestamp(di.getFieldValue(m_table.getSrcNode().getCreateTimeField()));

			// Rows created after the mark are new to the destination: they are inserted only when
			// deleted is "f", and otherwise skipped because they were created and deleted since
			// the last pass. Older rows are deleted when the flag is "t" and updated for any other
			// value.
			if (createdTime.getTime() > maxUpdateTime.getTime()) {
				
				String deleted = (String)di.getFieldValue(m_table.getSrcNode().getDeletedField());
				if (deleted.equalsIgnoreCase(FALSE)) {
					
					m_logger.fine("Inserting record");
					dbAccessMgr.getDst().insert(di);
				}
				else {
				
					continue;
				}
			}
			else {
				
				String deleted = (String)di.getFieldValue(m_table.getSrcNode().getDeletedField());
				if (deleted.equalsIgnoreCase(TRUE)) {
					
					m_logger.fine("Deleting record");
					dbAccessMgr.getDst().delete(di);
				}
				else {
					
					m_logger.fine("Updating record");
					dbAccessMgr.getDst().update(di);
				}
			}
		}
		
		
		m_logger.fine("Setting destination new update time "+ srcMaxUpdateTime.toString());
		// The mark advances only after every row is applied, so a failure mid-loop leaves it
		// unchanged once the transaction is cancelled.
		dbAccessMgr.getDst().setDstMaxUpdateTime(srcMaxUpdateTime);
		
		m_logger.fine("exiting runDiff");
	}
	
	/**
	 * Unlike runDiff, the deleted flag is ignored here, so rows marked deleted are still inserted
	 * or updated and the destination keeps them.
	 */
	private void runDiffKeepDeleted() throws PssInternalException {
		
		m_logger.fine("Entering runDiffKeepDeleted");
		
		srcMaxUpdateTime = dbAccessMgr.getSrcMaxUpdateTime();
		
		Timestamp dstMaxUpdateTime = dbAccessMgr.getDstMaxUpdateTime();
		
		m_logger.fine("srcMaxUpdateTime (" + srcMaxUpdateTime.toString() + ") " +
						"dstMaxUpdateTime (" + dstMaxUpdateTime.toString() + ")");
		if (srcMaxUpdateTime.getTime() > dstMaxUpdateTime.getTime()) {
			
			Iterator<?> iter = dbAccessMgr.getSrc().getUpdatedRows(dstMaxUpdateTime);
	
			while (iter.hasNext()) {
				
				DataInterface di = (DataInterface) iter.next();
				
				rowHandleDiffKeepDeleted(di, dstMaxUpdateTime);
			}
			
			m_logger.fine("Setting destination new update time ");
			dbAccessMgr.getDst().setDstMaxUpdateTime(srcMaxUpdateTime);
		}
		else
		{
			m_dataWasChanged = false;
		}
		
		m_logger.fine("Exiting runDiffKeepDeleted ");
	}
	
	/**
	 * A count of -1 from either side skips the comparison. On a mismatch, message 1001102 is
	 * logged with both counts and the table is fully reloaded inside the integrity-check
	 * transaction.
	 */
	private void checkIntegrity(boolean includeDeleted) throws PssInternalException
	{
		int srcCount = dbAccessMgr.getSrc().countAll(includeDeleted);
		int dstCount = dbAccessMgr.getDst().countAll(includeDeleted);
		m_logger.fine("src count:dst count(" + srcCount + ":" + dstCount + ")");
		
		if (srcCount == -1 || dstCount == -1)
		{
			return;
		}
		
		if (srcCount != dstCount)
		{
			String alias = m_table.getDstNode().getAlias();
			if (alias == null)
				alias = "none";
			
			Object[] parms = {
					
			    m_table.getSrcNode().getHandlerName(),
			    m_table.getSrcNode().getTableName(),
			    m_table.getSrcNode().getConnectionPool(),
			    m_table.getDstNode().getHandlerName(),
			    m_table.getDstNode().getTableName(),
			    m_table.getDstNode().getConnectionPool(),
			    alias,
			    new Integer(srcCount),
			    new Integer(dstCount)
			};
			
			m_logger.config("1001102", "error in sync", parms);
			
			runFull();
		}
	}
	
	/**
	 * Chooses insert when the row was created after the destination mark, and update otherwise.
	 * For example, with a mark of 10:00, a row created at 10:05 is inserted and one created at
	 * 09:00 is updated.
	 */
	private void rowHandleDiffKeepDeleted(DataInterface di, Timestamp dstMaxUpdateTime) throws PssInternalException {
				
		Timestamp createdTime = makeTimestamp(di.getFieldValue(m_table.getSrcNode().getCreateTimeField()));

		if (createdTime.getTime() > dstMaxUpdateTime.getTime()) {
						
			m_logger.fine("Inserting record");
			dbAccessMgr.getDst().insert(di);
		}
		else {

			m_logger.fine("Updating record");
			dbAccessMgr.getDst().update(di);
		}
	}
	
	/**
	 * Append-only incremental sync: every row updated after the destination mark is inserted, with
	 * no update or delete path, and the mark then advances to the source max.
	 */
	private void runDiffUpdate() throws PssInternalException {
				
		m_logger.fine("Entering runDiffUpdate");
		
		srcMaxUpdateTime = dbAccessMgr.getSrcMaxUpdateTime();
		Timestamp maxUpdateTime = dbAccessMgr.getDstMaxUpdateTime();
				
		m_logger.fine("srcMaxUpdateTime = " + srcMaxUpdateTime.toString() + "~" +
		"maxUpdateTime (destination) = " + maxUpdateTime.toString());
		
		if (srcMaxUpdateTime.getTime() > maxUpdateTime.getTime()) {
			
			Iterator<?> iter = dbAccessMgr.getSrc().getUpdatedRows(maxUpdateTime);
					
			while (iter.hasNext()) {
				
				m_logger.fine("Inserting record");
				dbAccessMgr.getDst().insert((DataInterface) iter.next());
			}
					
			m_logger.fine("Setting destination new update time " + srcMaxUpdateTime.toString());
			dbAccessMgr.getDst().setDstMaxUpdateTime(srcMaxUpdateTime);
		}
		else
		{
			m_dataWasChanged = false;
		}
		
		m_logger.fine("Exising runDiffUpdate");
	}
	
}
