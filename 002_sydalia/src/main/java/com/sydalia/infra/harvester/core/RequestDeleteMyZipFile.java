/*
 * Request that has no local work and asks for no result stream. toXml emits only a request element
 * of type delete-my-zip, and doneOK always reports success.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class RequestDeleteMyZipFile extends Request
{
	public static final String ID_PREFIX = "delete-my-zip";

	public RequestDeleteMyZipFile()
	{
	}

	public boolean doneOK()
	{
		return true;
	}

	public String getId()
	{
		// The id is the same text as ID_PREFIX, so a Requests batch holds at most one such
		// request; appending another replaces it.
		return "delete-my-zip";
	}

	public void localPerform() throws PssInternalException
	{
	}

	public boolean returnStream()
	{
		return false;
	}

	public Element toXml()
	{
		Element request = new Element("request");
		request.setAttribute("type", RequestDeleteMyZipFile.ID_PREFIX);
		return request;
	}
}
