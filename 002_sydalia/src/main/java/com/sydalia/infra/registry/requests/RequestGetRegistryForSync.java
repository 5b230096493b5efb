package com.sydalia.infra.registry.requests;

import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.util.Iterator;

import org.jdom.Element;

/**
 * syncs the registry of the proxies listed in the request,
 * or of all proxies when no proxies element is given.
 */
public class RequestGetRegistryForSync implements InterfaceRequestXml
{

	public static final String REQUEST_TYPE = "get-sync-files";

	/**
	 * request may contain an element that decides whether proxies marked as disabled should be synced or not.
	 * defaults to false when missing.
	 */
	public static final String HANDLE_DISABLED_PROXIES_ELEMENT = "handle-disabled-proxies";

	/** optional proxies element containing one or more proxy child elements; when missing all proxies are synced. */
	public static final String PROXIES_ELEMENT = "proxies";

	/** the element inside proxies element which contains the proxy id to sync */
	public static final String PROXY_CHILD_ELEMENT = "proxy";

	private boolean m_handleDisabledProxies;

	public RequestGetRegistryForSync()
	{
		super();
	}//RequestGetRegistryForSync

	public void doWork(Element doc, Element answerRoot) throws Throwable
	{
		// A missing handle-disabled-proxies element means disabled proxies are skipped.
		m_handleDisabledProxies = XmlUtility.getChildTextAsBooleanWithDefault(doc, HANDLE_DISABLED_PROXIES_ELEMENT, false);

		Element proxies = doc.getChild(PROXIES_ELEMENT);
		// No proxies element means every proxy is synced; an empty proxies element syncs none.
		if(proxies == null)
		{
			syncAllProxies();
		}//if(proxies == null)
		else
		{
			Iterator iter = proxies.getChildren().iterator();
			while(iter.hasNext())
			{
				Element proxyRoot = (Element)iter.next();
				// Each proxy child must hold a plain integer; a non-numeric text throws
				// NumberFormatException and stops the loop, leaving earlier proxies already
				// synced.
				syncProxy(Integer.valueOf(proxyRoot.getText()).intValue());
			}//while(iter.hasNext())
		}//else
	}//doWork

	private void syncAllProxies() throws PssInternalException
	{
		RegistrySync rs = new RegistrySync();
		sync(rs);
	}//syncAllProxies

	private void syncProxy(int proxyId) throws PssInternalException
	{
		RegistrySync rs = new RegistrySync(proxyId);
		sync(rs);
	}//syncProxy

	private void sync(RegistrySync rs) throws PssInternalException
	{
		// The flag is set on every RegistrySync before sync() so single and all-proxy runs apply
		// the same rule.
		rs.setHandleDisabledProxies(m_handleDisabledProxies);
		rs.sync();
	}//sync

	/**
	 * request does not return any stream.
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}//RequestGetRegistryForSync
