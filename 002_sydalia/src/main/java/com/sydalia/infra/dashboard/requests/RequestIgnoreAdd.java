/*
 * Adds an "ignore" for a key on one proxy. The proxy id and key are required elements of the
 * request, and the expire time is optional. The proxy is loaded by id, and
 * DashboardIgnoreHandle.add records the ignore with the parsed expiry, or with null when no expiry
 * was sent.
 */
package com.sydalia.infra.dashboard.requests;

import com.sydalia.infra.dashboard.core.DashboardIgnoreHandle;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * A web request that adds an "ignore" to the Infra Dashboard.
 */
public class RequestIgnoreAdd implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "ignore-add";
	
	/**
	 * RequestIgnoreDelete reads these same element names, so both requests share one format.
	 */
	public static final String PROXY_ID = "proxy-id";
	public static final String KEY = "key";
	public static final String EXPIRE = "expire";
	
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
	
	
	public void doWork(Element request, Element response) throws Throwable
	{
		int proxyId = XmlUtility.getChildTextMandatoryAsInt(request, PROXY_ID);
		DbProxy proxy = DbProxy.loadById(proxyId, true);
		String key = XmlUtility.getChildTextMandatory(request, KEY);
		
		// expire stays null when the element is missing or empty; otherwise it is parsed as a GMT
		// time into milliseconds.
		Long expire = null;
		String expireString = request.getChildText(EXPIRE);
		if(!new EnhancedString(expireString).isEmptyOrNull())
			expire = EnhancedTime.parseGmtTime(expireString);
		
		DashboardIgnoreHandle handle = new DashboardIgnoreHandle(proxy, key);
		handle.add(expire);
	}
}
