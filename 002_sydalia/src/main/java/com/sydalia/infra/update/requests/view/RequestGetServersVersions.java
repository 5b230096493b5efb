/*
 * Answers the get-servers-versions request by flagging the current thread as the main thread and
 * taking the servers versions from the updates cache. They are printed in the request's UI
 * language into an in-memory buffer, whose XML form is then added to the response.
 */
package com.sydalia.infra.update.requests.view;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetServersVersions implements InterfaceRequestXml
{
	public static final String REQUEST_CODE = "get-servers-versions";

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	@Override
	public void doWork(Element requestXml, Element responseXml) throws Throwable
	{
		MainThread.setMainThread(true);

		UiLanguage uiLanguage = new UiLanguage(requestXml);

		// load from cache
		ServersVersions serversVersions = UpdatesCache.getServersVersions(false);
		// The print stream writes into a buffer, so the whole listing is built before any of it
		// enters the response.
		DynamicBufferPrintStream list = new DynamicBufferPrintStream();
		serversVersions.print(uiLanguage, requestXml, list.getPrint());
		responseXml.addContent(list.toXml(false));
	}
}
