/*
 * Wires request handling for the point. The constructor builds one Requester and hands that
 * instance to TcpServ, StopPoint and ResampleByDemandServ, so all three share its enabled flag.
 * setEnable switches the requester and IVPServ together, turning IVP report saving on or off with
 * them. startup creates the "PU" server and starts its listeners and the scheduler. shutdown stops
 * the listeners and must follow startup, since the server field is set only there.
 */
package com.sydalia.pulse.pulsepoint.requestsHandler;

import com.sydalia.pulse.pulseInfra.ivp.IVPMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPServ;
import com.sydalia.pulse.pulsepoint.pointController.PointControllerServices;
import com.sydalia.pulse.pulsepoint.sampler.SamplerServices;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.PreciseServer;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.scheduler.SchedulerManager;

import java.util.ArrayList;

public class RequestsHandlerManager  implements RequestsHandlerServices {

	private Requester requester;
	private PreciseServer preciseServer;	
	
	public final static String IVPReportFileName = "products/pulse/pulsepoint/log/pspu_IVPReport";
	/**
	 * Number of report versions kept, passed to IVPServ with the file name when enabled.
	 */
	public final static int IVP_REPORT_NUM_OF_VERSIONS = 5;

	private static LogServices rLogger = LogWizard.getLogger("com.sydalia.alerts.informpoint.requestsHandler", 
	"PU", "PUPNT", true);   
	
	public RequestsHandlerManager ( SamplerServices  sampler, 
			PointControllerServices pointController) {
			requester = new Requester(sampler, pointController);
			TcpServ.setRequester(requester);
			StopPoint.setRequester(requester);
			ResampleByDemandServ.setRequester(requester);
	}	
	
	public void setEnable(boolean value) {
		requester.setEnabled(value);
		IVPServ.setEnabled(value);
		if (value) {
			IVPServ.activateSaveOnIVPRequest(IVPReportFileName , IVP_REPORT_NUM_OF_VERSIONS);
		} else {
			IVPServ.activateSaveOnIVPRequest((String)null);
		}
	}//setEnable
	
	public void shutdown() {
		try {
			preciseServer.stopListeners();
		} catch( Exception e) {
			rLogger.log(2, "3502000", new Object[] {"PU"}, e);
		}
	}
	
	public void startup() throws CommunicationException {
	
		try {
				preciseServer = new PreciseServer("PU");			
				preciseServer.startListeners();
				SchedulerManager.startScheduler("PU");
		} catch(CommunicationException cExcp) {
			if (rLogger.finerActive()) {
				// The failure is logged only when finer logging is on, then rethrown.
				rLogger.log(2, "3502101", new Object[] {"PU"}, cExcp);
		    }//if
		    throw cExcp;
		}//catch
	}
	
	/**
	 * Always returns a new empty list.
	 */
	public ArrayList<IVPMessage> generateIVPMessages() {
		ArrayList<IVPMessage> listIVPMessages = new ArrayList<IVPMessage>();		
		
		return listIVPMessages;
	}
}
