package com.sydalia.javaperf.integration.query;

import org.jdom.Document;
import org.jdom.JDOMException;

/**
 * <p>The SimpleInfrastructureQuery is used to retrieve the host name
 * and port of the i3 focal point without running a query.</p>
 * 
 */
public class SimpleInfrastructureQuery extends InfrastructureQuery {
	/**
	 * Static cache shared by all callers; null means the focal point has not been located yet.
	 */
	private static String i3fpHostname = null;
	/**
	 * -1 marks the port as not yet known.
	 */
	private static int i3fpPort = -1;
	
	//This query is only used to locate the i3 focal point and
	//never runs a query of its own, so it is initialized with null values.
	private SimpleInfrastructureQuery() {
		super(null, null);
	}
	
	/**
	 * Called by clients to get the i3 focal point host name.
	 * @return the name of the host the focal point is running on
	 */
	public static String getI3FocalPointHostName() {
		// The check and the init are not synchronized, so concurrent first calls may each run
		// findFocalPoint.
		if (i3fpHostname == null) {
			SimpleInfrastructureQuery q = new SimpleInfrastructureQuery();
			q.init();
		}
		
		return i3fpHostname;
	}
	
	/**
	 * Called by clients to get the i3 focal point port number.
	 * @return the port number the focal point communicates through
	 */
	public static int getI3FocalPointPort() {
		// Also runs init when the host name is already cached but the port is still -1, which
		// repeats the lookup after a failed find.
		if (i3fpPort == -1) {
			SimpleInfrastructureQuery q = new SimpleInfrastructureQuery();
			q.init();
		}
		
		return i3fpPort;
	}
	
	private void init() {
		// Must run before the getters, which read the values findFocalPoint sets.
		findFocalPoint();
		i3fpHostname = getFocalPointHostName();
		i3fpPort = getFocalPointPort();
	}
	
	protected void processResults(Document doc) throws JDOMException, InfrastructureQueryException {
		//This query never processes any results.
	}
}
