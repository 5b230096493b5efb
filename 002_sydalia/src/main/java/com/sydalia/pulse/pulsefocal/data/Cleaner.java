package com.sydalia.pulse.pulsefocal.data;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.logic.RequestHandler;
import com.sydalia.shared.connectionpool.ConnectionPoolException;

import java.sql.Connection;
import java.util.GregorianCalendar;

/**
 * This class is responisble for 
 * cleaning the DB periodically
 * if it has been configured as using the cleaning option. the cleaning time is cofigure 
 * in the configuration files 
 */
public class Cleaner extends Thread {

	protected long m_cleanInterval;
	protected long m_cleanerStartTime;
	protected boolean useDeadlockPriority=true;//low priority

	/**
	 * This method intializes the cleaner
	 * @param cleanInterval - the time interval between two cleaning sessoins
	 * @param cleanerStartTime - the time of day hwne the cleaning session sholud occur 
	 * @param useDeadlockPriority - low priority during cleaning sessions
	 */
	public Cleaner(long cleanInterval, long cleanerStartTime, boolean useDeadlockPriority) {
		m_cleanInterval = cleanInterval;
		m_cleanerStartTime = cleanerStartTime;
		this.useDeadlockPriority = useDeadlockPriority;

		setName("Pulse thread cleaner");		
	}

	/**
	 * this method is responsible on running the cleaner session
	 */
	public void run() {

		long passStartTime=0;
		try {
			GregorianCalendar midnight = new GregorianCalendar();
			midnight.set(GregorianCalendar.HOUR_OF_DAY, 0);
			midnight.set(GregorianCalendar.MINUTE, 0);
			midnight.set(GregorianCalendar.SECOND, 0);
			// m_cleanerStartTime is an offset in milliseconds from today's midnight, e.g. 7200000
			// for 02:00. The MILLISECOND field is left unset, so the target can be off by up to a
			// second.
			long waitTime = m_cleanerStartTime + midnight.getTimeInMillis() - new GregorianCalendar().getTimeInMillis();
			// If today's start time has already passed, one day is added so the first pass runs at
			// the same time tomorrow.
			if (waitTime < 0) {
				waitTime += 1000 * 60 * 60 * 24;
			}

			if (FocalController.rLogger.finerActive()) {
				FocalController.rLogger.finer("3560004: " + getName() +" primary operation will be activated in  " +
						Long.toString(waitTime / 1000) + " seconds ");
			}

			sleep(waitTime);
		}  catch (InterruptedException ine)  {
			if (FocalController.rLogger.finerActive()) {
				FocalController.rLogger.finer("3560005: Error in the database cleaner process", ine);
			}
		}

		long waitTime = 0;
		//infinite loop until the thread is terminated by process termination
		while (true) {
			Connection db_con = null;
			try { 
				FocalController.initCleanerThreadStatus();
				
				// The time is taken before the status check so that a pass skipped because the
				// database is down is still measured from this point.
				passStartTime = System.currentTimeMillis();
				//check if the DB is DOWN.
				if (FocalController.getDbStatus() == "DOWN") {
					FocalController.rLogger.log(4,"3560000");
					FocalController.setCleanerThreadStatus(3,"Database is marked as down");
				} else {
					db_con = DataController.getConnection();
					RequestHandler BL = new RequestHandler();

					// Low priority is set only for the cleaning work and is reset before the
					// connection goes back to the pool.
					if (useDeadlockPriority) {
						BL.setConnectionLowPriority(db_con);
					}

					passStartTime = System.currentTimeMillis();
					BL.cleanDB(db_con);

					if (useDeadlockPriority) {
						BL.setConnectionNormalPriority(db_con);
					}

					DataController.freeConnection(db_con);
					// The connection is nulled after it is freed so the catch below does not free
					// it a second time.
					db_con = null;
					BL = null;
				}
			} catch (Exception sqle) {
				FocalController.setCleanerThreadStatus(1,"Failed running the cleaner thead proccess",sqle);
				FocalController.rLogger.log(2,"3560001",sqle);
				//make sure to free the connection
				try {
					// If the failure came before the connection was taken, db_con is null and is
					// passed to the pool as is.
					DataController.freeConnection(db_con);
				} catch (ConnectionPoolException exp) {
					FocalController.rLogger.finer("3560015: Error during Free Connection operation",exp);
				}
			}
			try {
				if (FocalController.rLogger.finerActive()) {
					FocalController.rLogger.finer("3560002: " + getName() +" is going to sleep for " +
							Long.toString(m_cleanInterval / 1000) + " seconds ");
				}
				
				FocalController.updateCleanerResult();
				FocalController.setCleanerThreadEndTime();
								
				// The time spent cleaning is subtracted so passes keep a steady period. For
				// example, a 600000 ms interval with a 150000 ms pass sleeps 450000 ms. If the
				// pass takes longer than the interval, the wait is zero and the next pass starts
				// at once.
				waitTime = Math.max(0, m_cleanInterval - (System.currentTimeMillis() - passStartTime));
				sleep(waitTime);
			}  catch (InterruptedException ine)  {
				if (FocalController.rLogger.finerActive()) {
					FocalController.rLogger.finer("3560003: Error in the database cleaner process", ine);
				}
			}
		}
	}
}
