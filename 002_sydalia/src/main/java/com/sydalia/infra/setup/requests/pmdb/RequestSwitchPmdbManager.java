/*
 * Points the PmdbManager singleton at a proxy and switches it to the database in the local JVM.
 * The thread is marked as main first, and the switch happens only when the manager is not yet
 * ready.
 */
package com.sydalia.infra.setup.requests.pmdb;

import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestSwitchPmdbManager implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "switch-pmdb-manager";
	public static final String PROXY_ID = "proxy-id";

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	public void doWork(Element in, Element out) throws Throwable
	{
		MainThread.setMainThread(true);
		PmdbManager pmdbManager = PmdbManager.getInstance();
		// A manager that is already ready returns early. The proxy-id element is then never read,
		// so repeat calls do nothing.
		if (pmdbManager.isReady())
			return;
		int proxyId = XmlUtility.getChildTextMandatoryAsInt(in, PROXY_ID);
		pmdbManager.setProxyId(proxyId);
		pmdbManager.switchToDbLocalJvm(false);
	}
}
