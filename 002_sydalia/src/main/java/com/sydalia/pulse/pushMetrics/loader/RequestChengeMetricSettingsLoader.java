/*
 * Server request handler that empties the PullAlertsManager's metric cache so later lookups
 * rebuild each metric; it writes nothing to the output stream.
 */
package com.sydalia.pulse.pushMetrics.loader;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;

/**
 * WILL CALL THE CLEAR SETTINGS 
 *
 */
public class RequestChengeMetricSettingsLoader implements ServerClassInterface
{
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception
	{
        PullAlertsManager.getPullAlertsManager().resetMetricSettings();
        
	}

}
