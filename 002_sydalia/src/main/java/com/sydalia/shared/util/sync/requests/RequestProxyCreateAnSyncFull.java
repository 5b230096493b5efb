/*
 * Handles the create-proxy-and-sync-full request. It reads the proxy id from the request through
 * XmlUtility's mandatory integer getter, attaches that proxy through SyncProxy, then runs a
 * main-to-proxy sync for the same id with the full flag true and error suppression false. Nothing
 * is written to the returned element and no stream is returned.
 */
package com.sydalia.shared.util.sync.requests;

import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestProxyCreateAnSyncFull implements InterfaceRequestXml {

	/**
	 * request code.
	 */
	public static final String REQUEST_CODE = "create-proxy-and-sync-full";
	public static final String PROXY_ID = "proxy-id";

	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
	 */
	@Override
	public void doWork(Element requestElement, Element returnedElement) throws Throwable {
		final int proxyID = XmlUtility.getChildTextMandatoryAsInt(requestElement, PROXY_ID);
		// Attach is called before the sync, and both calls use the same id.
		SyncProxy.attach(proxyID);
		SyncProxy.syncMainToProxyOnMainJvm(proxyID, true, false);
	}

	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
	 */
	@Override
	public InputStream getReturnedStream() throws Throwable {
		// This request has no stream result, so the caller always gets null.
		return null;
	}

}
