package com.sydalia.infra.main.requests.installer;

import com.sydalia.infra.main.core.threads.MainStartup;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * an "verify-main-ready" request. Simply returns if main was fully initialized
 * or throws exception if not yet
 * 
 */
public class RequestVerifyMainReady implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "verify-main-ready";
	
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
	 */
	public void doWork(Element input, Element output) throws Throwable
	{
		// Used as a readiness probe; callers retry while this throws.
		if (!MainStartup.isMainInitialized())
		{
			InfraException e = new InfraException(null, "main is not initialized yet");
			// Not logged, because callers poll repeatedly and an early failure is expected.
			e.setPerformLog(false);
			throw e;
		}
	}

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

}
