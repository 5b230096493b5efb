/*
 * Handles an agent-threads request. It resolves the agent's install alias from the request with
 * RequestUpdateAgent.getAlias, asks ThreadsReporter for that agent's thread report, and returns
 * the report text inside the response.
 */
package com.sydalia.infra.logger.requests;

import com.sydalia.shared.util.memory.ThreadsReporter;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.CDATA;
import org.jdom.Element;

public class RequestAgentThreads implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "agent-threads";
	
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
	
	public void doWork(Element request, Element response) throws Throwable
	{
		String      alias;
		String      text;
		
		alias       = RequestUpdateAgent.getAlias(request);
		
		text        = ThreadsReporter.getAgentThreads(alias);
		
		// Wrapping the report in CDATA keeps any markup characters in the text from being parsed
		// as XML.
		response.addContent(new CDATA(text));
	}
}
