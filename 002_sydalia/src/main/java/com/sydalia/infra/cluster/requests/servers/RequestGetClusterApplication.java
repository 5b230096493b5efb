/*
 * Returns a cluster's environment name as the text of an "environment-name" element. The name is
 * taken from the first app tier of the cluster's first instance, with unmonitored instances
 * included.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Get environment name for cluster (for infra-gui)
 */
public class RequestGetClusterApplication implements InterfaceRequestXml {

	// === MEMBERS ===

	public static final String REQUEST_TYPE = "get-cluster-environment";

	// === METHODS ===

	/**
	 * @see InterfaceRequestXml#doWork
	 */
	@Override
	public void doWork(Element p_request, Element p_response) throws Throwable {

		// get cluster by id:
		int clusterId = XmlUtility.getChildTextMandatoryAsInt(p_request, "cluster-id");
		DbCluster cluster = DbCluster.loadById(clusterId, true);
		
		// get first apptier:
		DbInstance dbInstance = cluster.getInstances(true).getFirst();
		// The lookup goes from the first instance to its first app-tier link, then to the app tier
		// and its environment. Other instances and tiers are never looked at.
		DbAppTier apptier = dbInstance.getAppTiers().getFirst().getAppTier();
		
		// get environment
		String envName = apptier.getEnvironment().getName();
		
		// response:
		Element instances = new Element("environment-name").setText(envName);
		p_response.addContent(instances);
	}

	/**
	 * @see InterfaceRequestXml#getReturnedStream()
	 */
	@Override
	public InputStream getReturnedStream() throws Throwable {
		// No stream is supplied; the answer is the element added in doWork.
		return null;
	}
}
