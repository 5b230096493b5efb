/*
 * Returns the cluster name held by the request helper for this request, as the text of a single
 * "cluster-name" element.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Get selected name for cluster
 */
public class RequestGetClusterName implements InterfaceRequestXml {

	// === MEMBERS ===

	public static final String REQUEST_TYPE = "get-cluster-name";

	// === METHODS ===

	/**
	 * @see InterfaceRequestXml#doWork
	 */
	@Override
	public void doWork(Element p_request, Element p_response) throws Throwable {

		RequestHelper requestHelper = new RequestHelper(p_request);
		// The name comes from the helper built from the request; no cluster is loaded from the
		// database in this class.
		String name = requestHelper.getClusterName();
		
		Element instances = new Element("cluster-name").setText(name);
		p_response.addContent(instances);
	}

	/**
	 * @see InterfaceRequestXml#getReturnedStream()
	 */
	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}
}
