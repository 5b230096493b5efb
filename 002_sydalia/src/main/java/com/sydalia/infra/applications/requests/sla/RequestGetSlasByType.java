/*
 * Streams the SLA type named in the request together with its table, resolving the type through
 * RequestHelper and leaving all output to that type's print method.
 */
package com.sydalia.infra.applications.requests.sla;

import com.sydalia.infra.applications.core.sla.SlaType;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestGetSlasByType implements InterfaceRequestStreaming {

	public static final String REQUEST_CODE = "get-slas-by-type";

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void writeStreamingResult(Element request, PrintStream printStream) throws Throwable {

		SlaType slaType = RequestHelper.getSlaType(request);
		// Both the request and the stream are handed on; nothing else is written to the stream
		// here.
		slaType.printSelfAndTable(request, printStream);
	}

}
