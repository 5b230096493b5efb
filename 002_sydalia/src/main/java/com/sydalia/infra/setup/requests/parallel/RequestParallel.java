/*
 * Passes a full parallel request, built from the whole input element, to the shared
 * ParallelSessions singleton. Nothing is added to the reply.
 */
package com.sydalia.infra.setup.requests.parallel;

import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parallel.ParallelSessions;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestParallel implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "parallel";

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	public void doWork(Element in, Element out) throws Throwable
	{
		//parallel request - update the parallel sessions with the request's information
		ParallelRequest information = new ParallelRequest(in);
		// The same singleton is updated by the ping and session-end requests. All parallel request
		// types therefore change one shared registry.
		ParallelSessions instance = ParallelSessions.getInstance();
		instance.update(information);
	}
}
