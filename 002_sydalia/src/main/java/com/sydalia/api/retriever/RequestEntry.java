package com.sydalia.api.retriever;

import com.sydalia.api.retriever.query.ReqInfo;

import org.jdom.Document;

/**
 * The Class RequestEntry. For using a different method to build the request we
 * must implement a new entry point class, and specify it at the flow.
 */
public class RequestEntry implements RequestEntryInterface
{

	/**
	 * build is the entry point for generic xml/query format request.
	 * 
	 * @param ReqXML
	 *        requestDocument
	 * @param productId
	 *        productId
	 * @return ReqInfo
	 * @throws Exception
	 *         Exception
	 */
	public ReqInfo build(Document ReqXML, String productId) throws Exception
	{
		// A new handler per call, so nothing is shared between requests through this entry point.
		RequestsHandler requestsHandler = new RequestsHandler();
		// Uses the default generic XML parsing; a product needing another format must provide a
		// different RequestEntryInterface in its flow.
		return requestsHandler.buildRequestInfo(ReqXML, productId);
	}
}
