package com.sydalia.pulse.pulsefocal.inform;

import com.sydalia.pulse.pulsefocal.control.Controller;
import com.sydalia.pulse.pulsefocal.util.PssException;
import com.sydalia.pulse.pulsefocal.util.Util;

/**
 * Builds the shared PointsManager, whose keep-alive interval and retry limit come from Util.
 */
public class InformController  implements Controller {


	public static PointsManager pointsManager = null;
	

	public void init() throws PssException {
		//create points manager
		pointsManager = new PointsManager();
		//Initialize the points manager with values from util file
		pointsManager.setKeepAliveInterval(Util.keepAliveInterval);
		// Both setters are called before init so that the manager starts with these settings in
		// place.
		pointsManager.setMaxNumberOfRetries(Util.keepAliveRetries);
		//init points manager
		pointsManager.init();
	}
	
	

}
