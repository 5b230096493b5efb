/*
 * Removes an "ignore" identified by a proxy id and a key. It reads the same element names as
 * RequestIgnoreAdd, loads the proxy and calls delete on a DashboardIgnoreHandle built from the
 * proxy and the key.
 */
package com.sydalia.infra.dashboard.requests;

import com.sydalia.infra.dashboard.core.DashboardIgnoreHandle;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * A web request that deletes an "ignore" from the Infra Dashboard.
 */
public class RequestIgnoreDelete implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "ignore-delete";
	
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
	
	
	public void doWork(Element request, Element response) throws Throwable
	{
		int proxyId = XmlUtility.getChildTextMandatoryAsInt(request, RequestIgnoreAdd.PROXY_ID);
		DbProxy proxy = DbProxy.loadById(proxyId, true);
		String key = XmlUtility.getChildTextMandatory(request, RequestIgnoreAdd.KEY);
		
		DashboardIgnoreHandle handle = new DashboardIgnoreHandle(proxy, key);
		// Unlike an add, a delete takes no expire value; the proxy and the key alone identify the
		// ignore.
		handle.delete();
	}
}
