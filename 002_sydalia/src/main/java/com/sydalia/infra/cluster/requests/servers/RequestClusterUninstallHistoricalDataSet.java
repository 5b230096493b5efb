/*
 * Stores the user's choice on showing historical data for a cluster uninstall in the GUI session
 * under "show-historical-data". RequestClusterUninstallSummary and RequestClusterUninstall read it
 * back from there, and the response stays empty.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Read historical data enabled flag from request and store it in session.
 */
public class RequestClusterUninstallHistoricalDataSet implements InterfaceRequestXml {

	// === MEMBERS ===

	public static final String REQUEST_TYPE = "cluster-uninstall-set-historical-data";

	// === METHODS ===

	/**
	 * @see InterfaceRequestXml#doWork
	 */
	@Override
	public void doWork(Element p_request, Element p_response) throws Throwable {
		// read parameter:
		boolean showHistoricalData = XmlUtility.getChildTextMandatoryAsBoolean(p_request, "show-historical-data");
		
		// store:
		Session session = GuiApi.getSession(p_request);
		// The key must match the one read by the summary and uninstall requests, which pass true
		// as the fallback when nothing has been stored yet.
		session.setSessionObject("show-historical-data", showHistoricalData);
	}

	/**
	 * @see InterfaceRequestXml#getReturnedStream()
	 */
	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}
}
