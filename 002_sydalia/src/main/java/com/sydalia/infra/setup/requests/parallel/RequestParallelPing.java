/*
 * Keeps a parallel session known to the shared ParallelSessions registry. It reads the session-id
 * child and sends a ParallelRequest with that id and a null action through the same update that
 * other parallel requests use.
 */
package com.sydalia.infra.setup.requests.parallel;

import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parallel.ParallelSessions;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestParallelPing implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "parallel-ping";

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	public void doWork(Element in, Element out) throws Throwable
	{
		String session_id = XmlUtility.getChildTextMandatory(in, "session-id");
		//ping carries no action, only the session id
		ParallelRequest information = new ParallelRequest(session_id, null);
		ParallelSessions instance = ParallelSessions.getInstance();
		// Only the null action sets this apart from the action and session-end requests handled by
		// this same update call.
		instance.update(information);
	}
}
