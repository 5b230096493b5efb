/*
 * Handles the rename-server XML request. It reads proxy, old name, new name, user id and the
 * keep-full flag as mandatory child texts, plus an optional cd-path, then creates a RenameServer
 * with them and invokes it. The output element is left untouched and getReturnedStream returns
 * null.
 */
package com.sydalia.infra.renamemove.requests;

import com.sydalia.infra.renamemove.core.server.RenameServer;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestRenameServer implements InterfaceRequestXml
{
	// request type
	public static final String REQUEST_TYPE = "rename-server";

	// elements
	public static final String PROXY = "proxy";
	public static final String OLD_NAME = "old-name";
	public static final String NEW_NAME = "new-name";
	public static final String KEEP_FULL = "keep-full";
	public static final String USER_ID = "user-id";
	public static final String CD_PATH = "cd-path";


	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
	 */
	public void doWork(Element inRequest, Element outMessage) throws Throwable
	{
		String proxy = XmlUtility.getChildTextMandatory(inRequest, PROXY);
		String oldName = XmlUtility.getChildTextMandatory(inRequest, OLD_NAME);
		String newName = XmlUtility.getChildTextMandatory(inRequest, NEW_NAME);
		int userId = XmlUtility.getChildTextMandatoryAsInt(inRequest, USER_ID);
		// keep-full is required and is read as a boolean, then passed to RenameServer along with
		// the names.
		boolean keepFull = XmlUtility.getChildTextMandatoryAsBoolean(inRequest, KEEP_FULL);
		// When cd-path is absent, getChildText gives null, and RenameServer receives that null as
		// it is.
		String cdPath = inRequest.getChildText(CD_PATH);
		RenameServer renameServer = new RenameServer(proxy, oldName, newName, userId, keepFull, cdPath);
		renameServer.invoke();
	}

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
