package com.sydalia.api.retriever;

import com.sydalia.api.retriever.query.ReqInfo;

import org.jdom.Document;

/** The last step of a flow: builds the response document from the executed request. */
public interface RequestExitInterface
{
	/**
	 * Any failure is thrown as is, since the method declares Exception.
	 */
	Document build(ReqInfo request) throws Exception;
}
