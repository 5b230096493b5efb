/*
 * Reports whether historical data should be shown when a cluster is uninstalled. The flag defaults
 * to on when the cluster has at least one monitored instance and to off otherwise. The public
 * doWork checks the cluster id, the private overload fills the m_defaults and m_enabled fields,
 * and the public method then formats the single "show-historical-data" parameter from them. Both
 * fields are overwritten on each call, so the private step must run before the formatting line.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Read historical data enabled flag and return.
 */
public class RequestClusterUninstallHistoricalDataGet implements InterfaceRequestXml {

	// === MEMBERS ===

	public static final String REQUEST_TYPE = "cluster-uninstall-get-historical-data";
	
	/**
	 * Holds only the default for "show-historical-data"; a new instance is created on every
	 * request.
	 */
	private Parameters			m_defaults;
	
	/**
	 * Same value as the default, passed as the last argument when the parameter is formatted.
	 */
	private boolean				m_enabled;

	// === METHODS ===
	
	/**
	 * @see InterfaceRequestXml#doWork
	 */
	@Override
	public void doWork(Element p_request, Element p_response) throws Throwable {
		int clusterId = XmlUtility.getChildTextMandatoryAsInt(p_request, "cluster-id");
		// If no cluster has this id, getClusterSafe throws error 17920 with the GUI close flag
		// set, so the cluster is never null below.
		DbCluster cluster = RequestGetClusterInstance.getClusterSafe(clusterId);
		
		ComplexParameter parameter = new ComplexParameter("show-historical-data", "");
		String[] keys = new String[]{ "show-historical-data" };
		
		doWork(cluster);
		
		p_response.addContent(parameter.toCollectionXmlFormat(m_defaults, false, keys, m_enabled));
	}
	
	private void doWork(DbCluster p_cluster) throws PssInternalException {

		m_defaults = new Parameters();

		DbInstances instances = p_cluster.getInstances(false);// monitored.
		// Example: two monitored instances give true; a cluster whose instances are all
		// unmonitored, or one with none, gives false.
		if (instances.size() > 0) {
			m_enabled = true;
			// on:
			m_defaults.setParameter("show-historical-data", true);
		}
		else {
			m_enabled = false;
			// off:
			m_defaults.setParameter("show-historical-data", false);
		}
	}

	/**
	 * @see InterfaceRequestXml#getReturnedStream()
	 */
	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}
}
