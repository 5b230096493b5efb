package com.sydalia.pulse.pulsefocal.control;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.sentry.SentryIndication;

/**
 * StopFocal handles the AdminPoint request to shut down the FocalPoint
 */
public class StopFocal implements ServerClassInterface
{
	/**
	 * Process the Admin point request 
	 * 
	 * @param data Object which contains all the information retrieved from the client side
	 */
	public void serverClassFunction(ServerClassDataInterface data) throws Exception
	{
		try
		{
			if( FocalController.rLogger.finerActive())
			{
				FocalController.rLogger.finer("3555018: Recieved a request from AdminPoint to shut down Inform/Alerts FocalPoint");
			}
			
			// Fallback: if the normal shutdown below hangs, this thread forces exit after 5
			// seconds.
			Thread terminationThread = 
				new Thread() 
				{
					public void run() {
						try {
							Thread.sleep(5000);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						FocalController.rLogger.finer("3555019: shutting down Focal point using System.exit(0)");
						System.exit(0);
					}
				};
			
			terminationThread.start();
			
			stopFocal();
			
			// Reached only if stopFocal returns; the delayed thread still covers the case where it
			// blocks.
			System.exit(0);
		} catch (Exception e)
		{
			FocalController.rLogger.log(2, "3555020", e);
		}
	}
	
	public static void stopFocal() {
		
		// un-register from sentry
		new SentryIndication("pulse","PF","FP").remove();
		
		FocalController.shutdown();
	}

	public static void main(String[] args) {
		FocalController.rLogger = com.sydalia.shared.util.logger.wrapper.LogWizard.getLogger("com.sydalia.alerts.focalpoint", "PF", "FP", true);
		stopFocal();
	}
}
