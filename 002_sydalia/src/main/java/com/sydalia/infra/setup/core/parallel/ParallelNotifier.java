package com.sydalia.infra.setup.core.parallel;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;

/**
 * Hands a setup's parallel information to the parallel sessions registry, which lives in the main
 * JVM: directly when running there, else through the main's "parallel" request.
 */
public class ParallelNotifier
{
	public void update(ParallelRequest request) throws PssInternalException
	{
		// In the main JVM the registry is updated directly, and no request is sent.
		if (MainThread.isMainJvm())
		{
			ParallelSessions.getInstance().update(request);
			return;
		}
		// Elsewhere the request's XML, wrapped in a "request" element, goes to the main as its
		// "parallel" request.
		Element information = new Element("request");
		information.addContent(request.toXml());
		Requestor requestor = new Requestor("in-setup-simple", "/main");
		requestor.addRequest("parallel", information);
		requestor.sendRequests();
	}
}
