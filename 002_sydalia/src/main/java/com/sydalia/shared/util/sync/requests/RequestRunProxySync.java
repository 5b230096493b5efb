/*
 * Runs a main-to-proxy sync for the proxy named in the request. The proxy-id, full-sync and
 * suppress-error child texts supply the id and the two flags. Nothing is written to the returned
 * element and no stream is returned.
 */
package com.sydalia.shared.util.sync.requests;

import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.sync.SyncProxy;

import java.io.InputStream;

import org.jdom.Element;

public class RequestRunProxySync implements InterfaceRequestXml {

	public static final String REQUEST_CODE = "run-proxy-sync";

	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
	 */
	public InputStream getReturnedStream() throws Exception {
		return null;
	}

	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
	 */
	public void doWork(Element requestElem, Element returnedElem) throws Throwable {
		// A missing or non-numeric proxy-id makes Integer.parseInt throw, so the request fails
		// before any sync starts.
		int proxyID = Integer.parseInt(requestElem.getChildText("proxy-id"));
		// new Boolean(String) is true only for "true" in any letter case, so a missing element or
		// text such as "yes" gives false; the same holds for suppress-error.
		boolean isFull = new Boolean(requestElem.getChildText("full-sync")).booleanValue();
		boolean suppressError = new Boolean(requestElem.getChildText("suppress-error")).booleanValue();
		SyncProxy.syncMainToProxyOnMainJvm(proxyID, isFull, suppressError);
	}

}
