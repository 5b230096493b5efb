/*
 * Streams the list of a cluster's servers. The cluster is resolved from the request through the
 * helper. The cluster server logic then writes the listing, in the request's language, straight to
 * the output stream, so no response element is built.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.servers.ClusterServers;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * Request to list the servers of a cluster.
 */
public class RequestGetClusterServers implements InterfaceRequestStreaming {

	// === MEMBERS ===

	public static final String REQUEST_TYPE = "get-cluster-servers";

	// === METHODS ===

	/**
	 * @see InterfaceRequestStreaming#writeStreamingResult(org.jdom.Element,
	 *      java.io.PrintStream)
	 */
	@Override
	public void writeStreamingResult(Element p_request, PrintStream p_output) throws Throwable {

		RequestHelper requestHelper = new RequestHelper(p_request);
		UiLanguage language = new UiLanguage(p_request);
		ClusterServers clusterServers = new ClusterServers(requestHelper.getDbCluster());
		// The whole request is handed on together with the language and the output, and the
		// listing is written into p_output as it is produced.
		clusterServers.list(p_request, language, p_output);
	}

	/**
	 * @see InterfaceRequestStreaming#getReturnedStream()
	 */
	@Override
	public InputStream getReturnedStream() throws Throwable {
		// The result travels through the PrintStream given to writeStreamingResult, so no separate
		// stream is returned.
		return null;
	}
}
