package com.sydalia.api.pwdataload;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The parameters of a data load request: each is an attribute of the request's root element or
 * the text of a child element of that name.
 */
public class DataLoadRequest
{
	private final Element m_root;

	public DataLoadRequest(Document request)
	{
		m_root = request.getRootElement();
	}

	public String getParameter(String name)
	{
		// An attribute wins over a child element of the same name. With neither, the result is
		// null. Child text is not trimmed.
		String value = m_root.getAttributeValue(name);
		return (value != null) ? value : m_root.getChildText(name);
	}
}
