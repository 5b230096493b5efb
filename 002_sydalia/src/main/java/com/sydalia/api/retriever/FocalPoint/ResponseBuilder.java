package com.sydalia.api.retriever.FocalPoint;

import org.jdom.Element;

/**
 * Builds the rowset elements of the retriever's responses: a rowset carries the id of its query
 * or request and an error element whose code is 0 on success.
 */
public class ResponseBuilder
{
	/** The error code of a query or request that failed. */
	public static final String ERROR_CODE = "-1";

	/**
	 * @return an empty rowset of the id, with error code 0
	 */
	public static Element createResponse(String id)
	{
		Element rowset = new Element("rowset");
		// A null id leaves the rowset without an id attribute.
		if (id != null)
		{
			rowset.setAttribute("id", id);
		}
		rowset.addContent(new Element("error").addContent(new Element("code").setText("0")));
		return rowset;
	}

	/**
	 * @return an empty rowset of the id, to be marked as failed by setResponseError
	 */
	public static Element createErroneousResponse(String id)
	{
		// Still reports code 0 until setResponseError marks it.
		return createResponse(id);
	}

	/**
	 * Marks the rowset as failed: its error code becomes -1 and a message names the id.
	 * 
	 * @return the rowset
	 */
	public static Element setResponseError(String id, Element rowset)
	{
		// Relies on the error and code elements that createResponse adds. A second call adds a
		// second message.
		Element error = rowset.getChild("error");
		error.getChild("code").setText(ERROR_CODE);
		error.addContent(new Element("message").setText("The retriever failed on " + id));
		return rowset;
	}
}
