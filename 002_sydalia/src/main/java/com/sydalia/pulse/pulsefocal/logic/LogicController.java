package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulsefocal.control.Controller;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.data.DataController;
import com.sydalia.pulse.pulsefocal.inform.InformController;
import com.sydalia.pulse.pulsefocal.util.PssException;

/**
 * This class is for controling the logic of the program.
 * It holds the ActionManager and the ReportsHandler, and a keep alive
 * thread that watches their queues.
 * 
 */
public class LogicController  implements Controller
{
	public static ActionManager actionManager;
	public static ReportsHandler reportsHandler;
	protected static LogicKeepAliveThread logicKeepAliveThread=null;
	protected static final long logicKeepAliveThreadInterval = 10000;

	/**
	 * Constructs the LogicController
	 */
	public LogicController()
	{
	}
	
	/**
	 * Initiates the LogicController, after creating it
	 */
	public void init() throws PssException{
		// init creates the ActionManager before the ReportsHandler; the keep alive thread is only
		// constructed here and is started later by startCheckFatal.
		actionManager = new ActionManager();
		actionManager.init();
		
		reportsHandler = new ReportsHandler();
		reportsHandler.init();
		
		logicKeepAliveThread = new LogicKeepAliveThread(logicKeepAliveThreadInterval);
	}
	
	/**
	 * Wakes every thread waiting on the ReportsHandler task lock; reportsHandler must already be
	 * set by init, or this throws NullPointerException.
	 */
	public static void releaseReportsHandler(){
		FocalController.rLogger.finer("3570022: Releasing ReportsHandler Lock");
		Object rhLock = reportsHandler.getRhTasksLock();
		synchronized (rhLock) {
			rhLock.notifyAll();
		}
	}
	
	/**
	 * Starts the keep alive thread if it is not alive
	 */
	public static void startCheckFatal(){
		
		// A Thread can be started only once, so this relies on run() replacing
		// logicKeepAliveThread with a fresh instance before it ends normally.
		if (!logicKeepAliveThread.isAlive()){
			logicKeepAliveThread.start();
		}
	}
	
	/**
	 * Returns the LogicController actionMnager
	 * 
	 * @return - the LogicController actionManager
	 */
	public static ActionManager getActionManager(){
		return actionManager;
	}
	
	/**
	 * Returns the LogicController reportsHandler
	 * 
	 * @return - the LogicController reportsHandler
	 */
	public static ReportsHandler getReportsHandler(){
		return reportsHandler;
	}
	
	/**
	 * Inner class that represents the thread, which checks
	 * whether the queues of the ActionManager and the ReportsHandler
	 * are full and clears them if so.
	 * Once both queues are available it terminates itself
	 */
	public class LogicKeepAliveThread extends Thread {
		private long m_interval = 0;
	  	protected boolean terminate = false;
	  	protected boolean hasFatal = false;
	  	   
	 	 /**
	 	 * Constructs the Thread with my intervel
	 	 * 
	 	 * @param interval - amount of time between checks for termination
	 	 */
	  	public LogicKeepAliveThread(long interval) {
	  		this.m_interval = interval;
	  	}
		/**
		 * Sets the termination flag so the thread will stop during the next iteration 
		 */
	  	public void shutDown(){
	  		this.terminate = true;
	  	}
	   
	  /**
	   * the run method of the thread
	   */
	  public void run() {
	    // The loop ends either by shutDown() or by the break once both queues are available; the
	    // status checks repeat every m_interval milliseconds (10000 from init).
	    this.setName("LogicKeepAliveThread");
	    String actionManagerQueueStatus,reportsHandlerQueueStatus;
	    try {
	      while (!terminate) {
	    	if(FocalController.rLogger.finestActive()){  
	    		FocalController.rLogger.finest("3570023: LogicKeepAliveThread is in running cycle");
	    	}
	    	actionManagerQueueStatus = FocalController.getActionManagerQueueStatus();
	    	reportsHandlerQueueStatus = FocalController.getReportsHandlerQueueStatus();
	    	// A full ReportsHandler queue clears both queues only on the first fatal report and
	    	// only while the database status is "UP"; otherwise the loop keeps checking.
	    	if (reportsHandlerQueueStatus.equals("QUEUE_FULL")){
	    		FocalController.setReportsHandlerQueueStatus(reportsHandlerQueueStatus);
	    		if(FocalController.isFirstFatalReportsHandlerQueue()){
	    			FocalController.rLogger.log(2,
	    					"3570024");
	    			if(FocalController.getDbStatus().equalsIgnoreCase("UP")){
		    			
		    			getReportsHandler().getMtqManager().clear();
		    			FocalController.setReportsHandlerQueueStatus("QUEUE_AVAILABLE");
	    				
		    			getActionManager().getMtqManager().clear();
		    			FocalController.setActionManagerQueueStatus("QUEUE_AVAILABLE");
		    			FocalController.setFirstFatalReportsHandlerQueue(false);
		    			
		    			DataController.restartControllCenter();
	    			}
	    		}
	    				
	    	}
	    	// A full ActionManager queue is cleared on its own only the first time, after which
	    	// the first-fatal flag stays false.
	    	if (actionManagerQueueStatus.equals("QUEUE_FULL") && 
	    				FocalController.isFirstFatalActionManagerQueue()){
	    					
	    		getActionManager().getMtqManager().clear();
	    		FocalController.setActionManagerQueueStatus("QUEUE_AVAILABLE");
		    	FocalController.setFirstFatalActionManagerQueue(false);
		   	}
	    	// These are reference comparisons, so they are true only when the status getters
	    	// return the same String instance as the literal.
	    	if ((actionManagerQueueStatus == "QUEUE_AVAILABLE") &&
	    		(reportsHandlerQueueStatus == "QUEUE_AVAILABLE")){
		    	if(hasFatal){
		    		InformController.pointsManager.setNeedToRestrart();
		    		hasFatal = false;
		    	}
		    	if(FocalController.rLogger.finerActive())
		    		FocalController.rLogger.finer("3570025: LogicKeepAliveThread is shutting down. " +
		    				"Reports Handelr Queue and Action Manager Queue are not full");
		    			
		    	break;
	    	} else {
                sleep(m_interval);
            }
	      }
	      // Resets state and installs a new unstarted thread so a later startCheckFatal can start
	      // checking again; an interrupt skips this step.
	      terminate = false;
	      logicKeepAliveThread = new LogicKeepAliveThread(this.m_interval);
		    			
	    }
	    catch(InterruptedException e) {
	    	if(FocalController.rLogger.finerActive())
	    		FocalController.rLogger.finer("3570026: logicKeepAliveThread was interupted",e);
	    }

	  }

	}

}
