/*
 * Handles notify-only sync events for monitored database tables. Each event handled by handleEvent
 * gets its own SYNCManager and thread, whose run maps the source table name to a code and then
 * acts on it. For some tables it sends an init or a downtime sync request to every point through
 * activate; for others it only refreshes the instance app cache. Static volatile counters and
 * times are shared by all instances and track in-flight, peak and total sync threads and the
 * latest run's start and end. activate turns any failure into a PssException, which run logs.
 */
package com.sydalia.pulse.pulsefocal.control;

import com.sydalia.pulse.pulsefocal.inform.InformController;
import com.sydalia.pulse.pulsefocal.inform.Point;
import com.sydalia.pulse.pulsefocal.logic.InstanceAppCache;
import com.sydalia.pulse.pulsefocal.logic.RequestHandler;
import com.sydalia.pulse.pulsefocal.util.PssException;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.shared.util.sync.DataProvider.DstRequestNotifyOnly;
import com.sydalia.shared.util.sync.SyncComm.DstMsgHandlerNotifyOnly;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SYNCManager This class handles the SYNC events of the monitored tables
 * 
 */
public class SYNCManager extends DstMsgHandlerNotifyOnly implements Runnable {
	
	/**
	 * Table Name constants
	 */
	final String INSTANCE    = "PS_INCE_INSTANCE";
	final String CONNECTION  = "PS_INIC_INST_CONNECTION";
	final String INSTALLATION= "PS_INLL_INSTALLATION";
	final String DOWNTIME    = "PS_INDC_DOWNTIME_CALENDAR";
	final String ENVIRONMENT = "PS_INEN_ENVIRONMENT";
	final String APPTIER     = "PS_INAP_APP_TIER";
	final String DEPENDENCY  = "PS_INID_INSTANCE_DEPENDENCY";
	final String PROCESS_AVAILABILITY = "PS_ISPV_PROC_AVAIL_VIEW";
	final String INSTANCE_APPTIER     = "PS_INII_INSTANCE_APPTIER";
	
	/**
	 * XML payload sent to each point when an instance, connection, installation, dependency or
	 * process-availability table changes.
	 */
	public final String INIT_SYNC_REQUEST = "<root name=\"FOCAL\"><request id=\"4000\" desc=\"perform point init sync\"/></root>";
	/**
	 * XML payload sent to each point only when the downtime calendar table changes.
	 */
	public final String DOWNTIME_SYNC_REQUEST = "<root name=\"FOCAL\"><request id=\"4004\" desc=\"perform point downtime sync\"/></root>";
	
	/**
	 * Event data of this instance's thread; null for the no-argument instance that only receives
	 * events.
	 */
	private DstRequestNotifyOnly m_data;
	
	/**
	 * Sync threads running now: raised at the start of run and lowered in its finally block.
	 */
	private static volatile int syncRequestsThreadCounter = 0;
	/**
	 * Highest value syncRequestsThreadCounter has reached since class load.
	 */
	private static volatile int maxSyncRequestsThreadCounter = 0;
	
	/**
	 * Start of the most recent run; endTime is set equal to it on entry and overwritten in
	 * finally.
	 */
	private static volatile long startTime = 0;
	private static volatile long endTime = 0;
	private static volatile long totalSyncRequestsThreadCounter = 0;

	
	/**
	 * Constructor
	 */
	public SYNCManager()
	{}
	
	public SYNCManager(DstRequestNotifyOnly newData)
	{
		m_data = newData;
	}

	
	public static int getSyncRequestsThreadCounter() {
		return syncRequestsThreadCounter;
	}
	
	public static long getTotalSyncRequestsThreadCounter() {
		return totalSyncRequestsThreadCounter;
	}
	
	public static int getMaxSyncRequestsThreadCounter() {
		return maxSyncRequestsThreadCounter;
	}

	public static long getStartTime()
	{
		return(startTime);
	}
	public static long getEndTime()
	{
		return(endTime);
	}
	
	/**
	 * Notify the event to do SYNC
	 */
	public void handleEvent(DstRequestNotifyOnly data){
		// A fresh instance per event keeps each event's data apart from concurrent runs, and the
		// caller returns without waiting for the sync.
		SYNCManager sync = new SYNCManager(data); 
		Thread t = new Thread(sync);
		t.start();
	}
	
	/**
	 * Process Thread - Make all SYNC requests to agent.
	 */
	public void run()
	{
		
		try {
			// Example: two overlapping events raise the running counter to 1 then 2 and the peak
			// to 2; when both finish, the counter is back to 0 and the total is 2.
			totalSyncRequestsThreadCounter++;
			syncRequestsThreadCounter++;
			startTime	= Util.getCurrentTime();
			endTime		= startTime;
			
			// The total counter read here gives each thread name its request number.
			Thread.currentThread().setName(Thread.currentThread() + ":SYNCManager:current request:" + totalSyncRequestsThreadCounter + ":");
			
			if (syncRequestsThreadCounter > maxSyncRequestsThreadCounter) {
				maxSyncRequestsThreadCounter = syncRequestsThreadCounter;
			}
			
			// An unknown table gives -1 and reaches the default branch, which only logs.
			int syncTable = getTableCode(m_data.getSourceTable());
			
			if (FocalController.rLogger.finerActive())
				FocalController.rLogger.finer("3555021: Received SYNC event for table:"+m_data.getSourceTable());
			
			// Codes 1, 2, 3, 7 and 8 send the init request; 4 sends the downtime request; 5, 6 and
			// 9 only refresh the cache.
			switch (syncTable) {
				case 1:
				case 2:
				case 3:
				case 7:
				case 8:
					activate(INIT_SYNC_REQUEST);
					break; 
				case 4:
					activate(DOWNTIME_SYNC_REQUEST);
			    break; 
				case 5:
				case 6:
				case 9:
					//For these tables only the cache is updated
					InstanceAppCache.getInstance().updateInstanceAppCache();
			    	break;
				default:
				    //There's no table like reported
				    if (FocalController.rLogger.finerActive())
				    	FocalController.rLogger.config("3555023: No table found for SYNC operation");
    	} 
			
		} catch(PssException e) { 
			// Unable to complete Inform/Alerts sync process.
			if( FocalController.rLogger.finerActive()){
				FocalController.rLogger.finer("Unable to complete Inform/Alerts sync process.");
			}
			// Failures from activate and unexpected exceptions are logged under the same id,
			// 3555022.
			FocalController.rLogger.log(2, "3555022", e);
		} catch(Exception e){ // unexpected exception
			FocalController.rLogger.log(2, "3555022", e);
		} finally {
			// Runs on both success and failure, so the running counter always drops back after
			// each thread.
			syncRequestsThreadCounter--;
			endTime = Util.getCurrentTime();
		}
		
	}
	
	/**
	 * Compares ignoring case and returns 1 to 9 in the order the table constants are declared, or
	 * -1 when none match. A null name throws NullPointerException, which run logs as an unexpected
	 * exception.
	 */
	private int getTableCode(String tableName) {
		if(tableName.equalsIgnoreCase(INSTANCE)){
			return 1;
		} else if(tableName.equalsIgnoreCase(CONNECTION)){
			return 2;
		} else if(tableName.equalsIgnoreCase(INSTALLATION)){
			return 3;
		} else if(tableName.equalsIgnoreCase(DOWNTIME)){
			return 4;
		} else if(tableName.equalsIgnoreCase(ENVIRONMENT)){
			return 5;
		} else if(tableName.equalsIgnoreCase(APPTIER)){
			return 6;
		} else if(tableName.equalsIgnoreCase(DEPENDENCY)){
			return 7;
		} else if(tableName.equalsIgnoreCase(PROCESS_AVAILABILITY)){
			return 8;
		} else if(tableName.equalsIgnoreCase(INSTANCE_APPTIER)){
			return 9;
		} else {
			return -1;
		}
	}
	
	
	/**
	 * Sends the given SYNC request to every point, waiting the sync interval
	 * between points
	 * 
	 * @throws PssException
	 */
	public void activate(String request) throws PssException {
		try {
			//refresh the pointsMap with info from the DB
			InformController.pointsManager.refreshPointsMap();
			
			Iterator<Point> pointsIterator;
			List<Point> sortedPoints = new ArrayList<Point>();
			
			//sort the points in the map for the sync
			sortedPoints = InformController.pointsManager.sortForSync();

			// When sortForSync returns null, points are visited in the map's own iteration order.
			if(sortedPoints != null){
				pointsIterator = sortedPoints.iterator();
			}else{
				pointsIterator = InformController.pointsManager.getPointsMap().values().iterator();
			}
			//Initializing the STS nodes
			RequestHandler logic = new RequestHandler();
			// STS nodes are initialised once per activation, before any point is contacted.
			logic.initSTSNodes();
			
			while(pointsIterator.hasNext()){//for every point in the Map, send the SYNC request and wait.
				Point point = pointsIterator.next();
				InformController.pointsManager.sendSYNC(point.getInstallationId(), request);
				
				if( FocalController.rLogger.finestActive()){
					FocalController.rLogger.finest("SYNC Thread is going to sleep for " + Util.syncInterval / 1000 + " seconds.");
				}
				
				// Also sleeps after the last point, so N points take about N times syncInterval: 5
				// points at 10000 ms is about 50 seconds. An interrupt here ends the loop and
				// skips the remaining points.
				Thread.sleep(Util.syncInterval);
			}
			
			return;

		} catch (Exception e) {
			// Every failure, including an interrupted sleep, becomes a PssException with code
			// 22222 and a fixed message, whatever step failed.
			throw new PssException(22222,"SyncManager.activate","Unable to complete Inform/Alerts sync process.");
		}
	}
}
