package com.sydalia.pulse.pulsepoint;

import com.sydalia.pulse.pulsepoint.pointController.PointControllerManager;
import com.sydalia.shared.util.agents.JvmUtil;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.logger.ProductJavaLog;

/**
 * The main class of the inform point it starts
 * a thread that sets the log thread group.<br>
 * Sets the PRECISE_JVM system property, then the thread sets its name,
 * announces the JVM and starts an instance of PointControllerManager.
 */
public class MainInformPoint extends Thread
{
	/**
	 * Entry point. It points the output log at its file, sets PRECISE_JVM, and starts the work on
	 * a new thread inside a LogThreadGroupExtension. Setup in run() therefore happens on a thread
	 * of that group, not on the launching thread.
	 */
	public static void main(String[] args) throws PssInternalException {
		String productLogFile	  = "alerts.informpoint" ;
        String productId          = "PU" ;
        String installationId     = "PUPNT" ;
            
        LogThreadGroupExtension pssThreadGroup ;
              
        ProductJavaLog.setOutLogPath("logs/alerts.informpoint.out");
        
        // Set before the thread group is built and before any work thread starts, so everything
        // created afterwards sees this installation id.
        System.setProperty("PRECISE_JVM",installationId);
        
        pssThreadGroup = new LogThreadGroupExtension(productLogFile, productId,
                                                installationId, null, null);

        new Thread(pssThreadGroup, new MainInformPoint()).start();  
	}
	
	/**
	 *  Starts the main thread and calls the creator loop.
	 *
	 */
	public void run() {
		
        setName("MainInformPoint");        
                
        // The JVM is announced before the manager starts, so the announcement precedes any point
        // activity.
        JvmUtil.announceJVMUp("InformPoint on " + Util.getMyHostName());
        // Starts creator loop
        PointControllerManager pcm = new PointControllerManager();        
        pcm.startup();
    }
}
