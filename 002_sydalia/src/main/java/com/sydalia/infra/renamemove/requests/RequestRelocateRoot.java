/*
 * Handles the relocate-root XML request. It reads four mandatory child texts, the user id, proxy
 * alias, server name and new path, and passes them straight to a new RelocateI3Root that is
 * invoked at once. Nothing is written to the output element.
 */
package com.sydalia.infra.renamemove.requests;

import com.sydalia.infra.renamemove.core.server.RelocateI3Root;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestRelocateRoot implements InterfaceRequestXml
{
	// request type
	public static final String REQUEST_TYPE = "relocate-root";

	public static final String USER_ID       = "user-id";
	public static final String PROXY_ALIAS   = "proxy-alias";
	public static final String SERVER        = "server";
	public static final String NEW_PATH      = "new-path";

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
	 */
	public void doWork(Element inRequest, Element outMessage) throws Throwable
	{
		int userId = XmlUtility.getChildTextMandatoryAsInt(inRequest, USER_ID);
		// The proxy is named by its alias here, not by a numeric id, and is handed on as that
		// alias.
		String proxy = XmlUtility.getChildTextMandatory(inRequest, PROXY_ALIAS);
		String server = XmlUtility.getChildTextMandatory(inRequest, SERVER);
		String newPath = XmlUtility.getChildTextMandatory(inRequest, NEW_PATH);

		// All four values are read before RelocateI3Root is created.
		new RelocateI3Root(proxy, server, newPath, userId).invoke();
	}

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		// No stream is returned for this request type.
		return null;
	}
}
