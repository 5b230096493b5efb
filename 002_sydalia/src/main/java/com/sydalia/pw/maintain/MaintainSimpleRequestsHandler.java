/*
 * Registers the request "pw-compute-statistics-for-table" with the Handler base so that it maps to
 * CommunicationCalculateStatistics.
 */
package com.sydalia.pw.maintain;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class MaintainSimpleRequestsHandler extends Handler {

	public MaintainSimpleRequestsHandler() throws PssInternalException { }

	
	private static Class communicationCalculateStatisticsClass = null;

	protected void fillRequestsTable() throws PssInternalException {
	
		// The class is taken from an empty array's component type and cached statically after the
		// first call.
		Class tempClass = communicationCalculateStatisticsClass;
		if (tempClass == null) {
			tempClass = (new CommunicationCalculateStatistics[0]).getClass().getComponentType();
			communicationCalculateStatisticsClass = tempClass;
		}
		this.addRequestType("pw-compute-statistics-for-table", tempClass);
	}
	
}
