/*
 * Request for the deletion of old zip files, carrying a time to live in days. It does nothing
 * locally, asks for no result stream and always reports success.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class RequestDeleteOldZipFiles extends Request
{
	public static final String ID_PREFIX = "delete-old-zip";

	public RequestDeleteOldZipFiles()
	{
	}

	public boolean doneOK()
	{
		return true;
	}

	public String getId()
	{
		return "delete-old-zip";
	}

	public void localPerform() throws PssInternalException
	{
		return;
	}

	public boolean returnStream()
	{
		return false;
	}

	public Element toXml() throws PssInternalException
	{
		// The setting is read each time toXml runs, so a changed value applies to the next batch;
		// it is passed on as text without any check.
		String days =
				(new Config()).getSetting("old-zip-files-ttl-days");
		Element request = new Element("request");
		request.setAttribute("type", RequestDeleteOldZipFiles.ID_PREFIX);
		request.addContent((new Element("ttl")).setText(days));
		return request;
	}
}
