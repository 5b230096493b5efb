/*
 * Server request handler that clears every metric setting and StsDataManager queue held by the
 * PushAlertsManager singleton, then writes a progress line and a "+100 100" progress report to the
 * request's output stream.
 */
package com.sydalia.pulse.pushMetrics.collector;

import com.sydalia.pulse.pushMetrics.StsAlertsLogger;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;

import java.io.PrintStream;

/**
 * WILL CALL THE CLEAR SETTINGS 
 *
 */
public class RequestChangeMetricSettingsCollector implements ServerClassInterface
{
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception
	{
		StsAlertsLogger.getCollector().fine("call clear settings");
		PushAlertsManager.getPushAlertsManager().clearAllSettings();
		
        PrintStream ps=new PrintStream(myData.getOutputStream());
        ps.println("+PROGRESS"); 
        ps.println("+100 100"); 
        
	}

}
