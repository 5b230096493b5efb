package com.sydalia.api.retriever;

import com.sydalia.api.retriever.query.ReqInfo;

import org.jdom.Document;

/** The first step of a flow: builds the request information from the request document. */
public interface RequestEntryInterface
{
	/**
	 * Any failure is thrown as is, since the method declares Exception.
	 */
	ReqInfo build(Document ReqXML, String productId) throws Exception;
}
