/*
 * Streams the request's agent list, narrowed to a column named in the request, straight to the
 * given print stream; nothing goes back through an XML response or a returned stream.
 */
package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * List the processes list filtered by a specific column, see listByColumnName
 */
public class RequestGetColumnFiltered implements InterfaceRequestStreaming
{
	
	//
	// PUBLIC METHODS
	//

	
	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequest#getReturnedStream
	 */
	public InputStream getReturnedStream() throws Exception
	{
		return null;
	}

	
	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequestStreaming#writeStreamingResult
	 */
	public void writeStreamingResult(Element request, PrintStream printStream) throws Throwable
	{
		// Read without a mandatory check, so a missing "column-name" child reaches
		// listByColumnName as null.
		String columnName = request.getChildText("column-name");
		
		Agents agents =  Agents.getAllByRequest(request, true);
		agents.listByColumnName(printStream, request, columnName);
	}
}
