package com.sydalia.api.retriever;

import com.sydalia.api.retriever.query.ReqInfo;

import org.jdom.Document;

/** The Class RequestExit. */
public class RequestExit implements RequestExitInterface
{

	/**
	 * build is the exit point for building a final response document from the
	 * request.
	 * 
	 * @param request
	 *        request
	 * @return final-response
	 * @throws Exception
	 *         Exception
	 */
	public Document build(ReqInfo request) throws Exception
	{
		// A fresh handler per call; it has no per-instance state used by buildFinalResponse.
		RequestsHandler requestsHandler = new RequestsHandler();

		// Joins the result sets of all queries already executed on the request into one rowsets
		// document.
		return requestsHandler.buildFinalResponse(request);
	}
}
