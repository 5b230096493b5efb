/*
 * Answers whether a cluster has pending action items: the cluster is resolved from the request
 * through the helper, handed to the cluster server logic, and its flag goes back as the text of
 * one response element.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.servers.ClusterServers;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Check if the cluster has action items.
 */
public class RequestCheckClusterActionItems implements InterfaceRequestXml {

	// === MEMBERS ===

	public static final String REQUEST_TYPE = "check-cluster-action-items";

	// === METHODS ===

	/**
	 * @see InterfaceRequestXml#doWork
	 */
	@Override
	public void doWork(Element p_request, Element p_response) throws Throwable {

		RequestHelper requestHelper = new RequestHelper(p_request);
		ClusterServers clusterServers = new ClusterServers(requestHelper.getDbCluster());

		// Boolean.toString gives the text "true" or "false", so the caller reads a string from the
		// element body.
		Element exist = new Element("action-items-exist").setText(Boolean.toString(clusterServers.hasActionItems()));
		p_response.addContent(exist);
	}

	/**
	 * @see InterfaceRequestXml#getReturnedStream()
	 */
	@Override
	public InputStream getReturnedStream() throws Throwable {
		// No stream is supplied; the whole answer is the element added in doWork.
		return null;
	}
}
