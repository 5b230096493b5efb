/*
 * Brings the database layer up and tracks its health through shared static state. init loads the
 * query text, retries until the pool yields a connection, restarts the control center, loads the
 * sample and event counters, starts the cleaner when enabled and creates a keep-alive thread
 * without starting it. When startDBCheck later runs that thread, it probes the database with
 * checkDB, updates the status flags in FocalController and clears the work queues. On recovery it
 * puts a fresh, unstarted thread in its own place. The sample and event counters are handed out
 * under the class lock.
 */
package com.sydalia.pulse.pulsefocal.data;

import com.sydalia.pulse.pulsefocal.control.Controller;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.inform.InformController;
import com.sydalia.pulse.pulsefocal.logic.LogicController;
import com.sydalia.pulse.pulsefocal.logic.RequestHandler;
import com.sydalia.pulse.pulsefocal.util.PssException;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.pulse.pulsefocal.xml.Elements;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Statement;

/**
 * The class is responisble for the Data Base Access functionality 
 *
 */
public class DataController implements Controller {
	
	static final int INSERT_SAMPLE = 24;

	/** Handler for the cleaning methods for the PSS DataBase.*/
	public Cleaner cleanerThread = null;
	
	/**
	 * Static pool shared by every getConnection and freeConnection call; it stays null until
	 * initConnectionPool runs, so using it earlier throws a NullPointerException.
	 */
	public static ConnectionManager connectionPool;
	
	/**
	 * Result codes of checkDB: FAIL means no connection or statement could be made,
	 * INSERTION_STATUS_FAIL means the database answered but the batch or rollback failed, VALID
	 * means the full probe succeeded.
	 */
	public static final int DB_STATUS_FAIL=2;
	public static final int INSERTION_STATUS_FAIL=1;
	public static final int DB_STATUS_VALID=0;
	public static int currentSampleID = 0;	
//event ID is not part of the object should be refactored
	public static int currentEventID = 0;	
	
	/**
	 * Holds the next thread for startDBCheck to start; its run method replaces this reference
	 * after a recovery.
	 */
	protected static DBErrorsKeepAliveThread dbErrorsKeepAliveThread = null;

	/**
	 * Uses the same delay as the connection retry in init.
	 */
	protected static final long dbErrorsKeepAliveThreadInterval = Util.initDBKeepAliveTime;
	
	/**
	 * this init method loads the query text, waits until a database connection
	 * can be obtained and then starts the database related threads
	 */
	public void init() throws PssException {
		Connection con = null;
		boolean msgHandle = false;
		// Fails before the pool is touched if the query text cannot be loaded.
		if (!Query.loadQueryText()) {
			throw new PssException(5001,"DataController:init","Error loading the query XML file: Opening failed (null).");
		}
		// Retries with no limit; the loop ends only when a connection is obtained, and msgHandle
		// keeps the wait message to a single log entry.
		while (true) { 
			try {
				initConnectionPool();
				con = getConnection();
				break;			
			} catch (Exception e) {
				if (!msgHandle) {
					FocalController.rLogger.log(3,"3560004",new Object[] {new Long(Util.initDBKeepAliveTime/1000)});
					msgHandle = true;					
				}
				try {
					Thread.sleep(Util.initDBKeepAliveTime);                
				} catch (Exception ex) {
					FocalController.rLogger.log(3,"3560005",ex);                
				}
			} finally {
				// Also runs on the break, so the probe connection always goes back to the pool
				// before setup continues.
				try {
					if (con != null)
						freeConnection(con);
				} catch(ConnectionPoolException cpe) {
					FocalController.rLogger.finer("3560015: Error during Free Connection operation",cpe);
				}
			}			
		}
		
		// Any failure here, including the RuntimeException from getSampleID, becomes PssException
		// 98116 and the original cause is not attached.
		try {		
			restartControllCenter();
			getSampleID();
			if (Util.cleanerEnabled) {
				cleanerThread = new Cleaner(Util.cleanInterval, Util.cleanerStartTime, Util.useDeadlockPriority);
				cleanerThread.start();
			}
			dbErrorsKeepAliveThread = new DBErrorsKeepAliveThread(dbErrorsKeepAliveThreadInterval);
		} catch (Exception e) {		
			throw new PssException(98116,"DataController:init","Error initializing DataController");
		}
	}

	/** 
	 * Fetches a DB connection from the connection pool.
	 */
	public static Connection getConnection() throws ConnectionPoolException {
		return connectionPool.getConnection("pf", true);
	}

	/**
	 * Frees a connection from the pool that have finished its work.
	 * @param con the connection object to be freed.
	 */
	public static void freeConnection(Connection con) throws ConnectionPoolException {
		connectionPool.freeConnection(con);		
	}

	/**
	 * Checks that the database accepts writes by batching 1000 inserts in one transaction and
	 * rolling them back, so no rows are kept.
	 */
	public static int checkDB() {	
		int dbStataus = DB_STATUS_FAIL;			
		Connection con = null;
		Statement stat = null;
		try {
			con = getConnection();
			con.setAutoCommit(false);
			String sql = null;
			stat = con.createStatement();
			//batch test records with negative ids; they are rolled back afterwards
			for (int i =1; i <= 1000; i++) {

				// Sample ids run from -1 to -1000 and instance and node are -99, which keeps the
				// test rows apart from real ones.
				sql = "INSERT INTO ALERTS_SAMPLES(SAMPLE_ID,INSTANCE_ID,NODE_ID,INDICATOR_ID,ACTUAL_SAMPLE_TIME,SAMPLE_RANGE_START_TIME,SAMPLE_RANGE_END_TIME,"+
				"SAMPLE_REASON,ALERT,DID_STATUS_CHANGE,EVENT_ID) VALUES (-" + i + ",-99,-99,20901,{PSS GETDATE()},{PSS GETDATE()},{PSS GETDATE()},'TST',0,'N',0)"; 			
				stat.addBatch(sql);
			}
			
			//if this is not an insert batch error, and we still have no problem of connection, there is a insertion status error
			dbStataus = INSERTION_STATUS_FAIL;
			stat.executeBatch();

			// Works only because autocommit was turned off above; with autocommit on, the 1000
			// rows would stay in the table.
			con.rollback();
			stat.close();
			FocalController.rLogger.finer("3560047: checkDB ended successfully.");
			return DB_STATUS_VALID;
		} catch(BatchUpdateException bue) {
			FocalController.rLogger.finer("3560046: checkDB failed:", bue);
			return dbStataus;
		} catch (Exception e) {
			return dbStataus;
		} finally {
			try {
				// Runs even when getConnection failed and con is null; any exception here is
				// logged and not passed on.
				freeConnection(con);
				if (stat != null)
					stat.close();
			} catch (Exception ex) {
				FocalController.rLogger.log(3,"3560006",ex);
			}
		}		
	}

	/** 
	 * This method initializes the ConnectionManager responsible for fetching and managing DB connections. 
	 */
	public void initConnectionPool() throws ConnectionPoolException {	
		connectionPool = ConnectionManager.getInstance();
	}
	
    /**
     * A Thread instance can be started only once, so a second start needs the replacement thread
     * that run installs after recovery.
     */
    public static synchronized void startDBCheck() throws PssException {    	
    	dbErrorsKeepAliveThread.start();
    }
    
    /**
     * This thread is activated once we face a DB error and keeps checking
     * the database until all DB related operations are up and running again. 
     * 
     */
    public class DBErrorsKeepAliveThread extends Thread {
		private long m_interval = 0;
		protected boolean terminate = false;
		/**
		 * Set on the first fatal outage, so that the control center is restarted once the database
		 * is back.
		 */
		protected boolean hasFatalDB = false;
		
		public DBErrorsKeepAliveThread(long interval) {
			m_interval = interval;
		}		
		
		public void shutDown() {			
			terminate = true;
		}				
		
		public void run() {
			setName("DBErrorsKeepAliveThread");
			try {
				while (!terminate) {				
					FocalController.rLogger.finer("3560007: DBErrorsKeepAliveThread is in running cycle");
					int dbStatus = checkDB();
					
					//database is ok, there is no insertion error, can exit this loop
					if (dbStatus == DB_STATUS_VALID) {
						FocalController.setDbStatus("UP");
						FocalController.setInsertionStatus("SUCCESS");
						LogicController.releaseReportsHandler();
						FocalController.rLogger.log(3,"3560008");
						InformController.pointsManager.setNeedToRestrart();	
						if (hasFatalDB) {
							restartControllCenter();
							hasFatalDB = false;
						}
						break;
					} else if (dbStatus == DB_STATUS_FAIL) {
						//in this case there is a fatal error in the DB
						FocalController.setDbStatus("DOWN");
						boolean isFirstFatal = FocalController.isFirstDBAvailabilityFatal();
						if (FocalController.rLogger.finerActive()) {
							FocalController.rLogger.finer("3560009: DBErrorsKeepAliveThread found that DB status is failure");
						}
						// Queues are cleared only when FocalController reports this as the first
						// fatal failure, so repeated probes during one outage do not clear them
						// again.
						if (isFirstFatal) {							
							FocalController.rLogger.log(3,"3560010");
							LogicController.getActionManager().getMtqManager().clear();
							FocalController.setActionManagerQueueStatus("QUEUE_AVAILABLE");
							LogicController.getReportsHandler().getMtqManager().clear();
							FocalController.setReportsHandlerQueueStatus("QUEUE_AVAILABLE");
							hasFatalDB =true;
						}
					} else if (dbStatus == INSERTION_STATUS_FAIL) {
						FocalController.setDbStatus("UP");
						FocalController.setInsertionStatus("FAIL");
						boolean isFirstFatal = FocalController.isFirstInsertionStatusFatal();
						FocalController.rLogger.finer("3560011: DBErrorsKeepAliveThread found that insertion status is failure");					
						
						if (isFirstFatal) {
							FocalController.rLogger.finer("3560012: DBErrorsKeepAliveThread found that DB insertion status is fatal failure, reseting heat diagram and clearing queues");
							LogicController.getActionManager().getMtqManager().clear();
							FocalController.setActionManagerQueueStatus("QUEUE_AVAILABLE");
							LogicController.getReportsHandler().getMtqManager().clear();
							FocalController.setReportsHandlerQueueStatus("QUEUE_AVAILABLE");
							restartControllCenter();
						}
					}	
					// An interrupt during this sleep ends the thread without installing a
					// replacement.
					sleep(m_interval);
				}
				terminate = false;
				// A fresh thread takes this one's place so the next startDBCheck can start it.
				dbErrorsKeepAliveThread= new DBErrorsKeepAliveThread(m_interval);
			}catch (InterruptedException interruptedException) {
				if (FocalController.rLogger.finerActive()) {
					FocalController.rLogger.finer("3560013: DBErrorsKeepAliveThread was interupted", interruptedException);
				}			
			}
		}
    }
    
	/**
	 * Failures are logged and not thrown, so callers keep going even if the restart did not
	 * happen; the connection is freed in every case.
	 */
	public static void restartControllCenter() {
	Connection con = null;
	try {
		con = getConnection();
		RequestHandler rh = new RequestHandler();
		rh.restartControlCenter(con);
	} catch (Exception e) {
		FocalController.rLogger.log(3,"3560014",e);
	} finally {
		try {
			freeConnection(con);
		} catch (ConnectionPoolException cpe) {
			FocalController.rLogger.finer("3560015: Error during Free Connection operation",cpe);
		}
	}
}

	/**
	 * Unlike restartControllCenter, this rethrows failures as RuntimeException, which makes init
	 * fail.
	 */
	public void getSampleID() {
	Connection con = null;
	try {
		con = getConnection();
		RequestHandler rh = new RequestHandler();
		rh.getSampleID(con);
		rh.getEventID(con);
	} catch (Exception e) {
		FocalController.rLogger.log(3,"3560016",e);
		throw new RuntimeException(e);
	} finally {
		try {
			freeConnection(con);
		} catch (ConnectionPoolException cpe) {
			FocalController.rLogger.finer("3560017: Error during Free Connection operation",cpe);
		}
	}	
}
	
	/**
	 * Hands out the current value and then increments it, so concurrent callers get distinct ids;
	 * with currentSampleID at 5, the element gets "5" and the counter becomes 6.
	 */
	public static synchronized void setSampleID(Elements element) {
		element.sample_id = String.valueOf(currentSampleID);
		currentSampleID++;
	}
	
	public static synchronized void setEventID(Elements element) {
		element.event_id= String.valueOf(currentEventID);
		currentEventID++;
	}
	
	/**
	 * Sets the Data Controller Down - interrupts the cleaner thread.
	 */
	public void shutdown() {
		// Only the cleaner is interrupted; the keep-alive thread is not touched here.
		if (cleanerThread != null) {
			cleanerThread.interrupt();
		}
	}
	
	/**
	 * Runs checkDB on its own with a logger and pool set up directly, and prints the result code
	 * 0, 1 or 2.
	 */
	public static void main(String[] args) {	
		DataController dc = new DataController();
		try {
			FocalController.rLogger = com.sydalia.shared.util.logger.wrapper.LogWizard.getLogger("com.sydalia.alerts.focalpoint", "PF", "FP", true);
			dc.initConnectionPool();
			int result = checkDB();
			System.err.println("result is : " + result);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
