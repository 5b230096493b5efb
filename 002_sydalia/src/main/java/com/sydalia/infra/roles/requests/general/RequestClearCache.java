/*
 * Handles the clear-cache request by calling RolesCache.clearCache with fixed arguments; it reads
 * nothing from the request, adds nothing to the response and returns no stream.
 */
package com.sydalia.infra.roles.requests.general;

import com.sydalia.infra.roles.core.RolesCache;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestClearCache implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "clear-cache" ;

	public void doWork ( Element request, Element response )
			throws Throwable
	{
		RolesCache.clearCache(false, true, null);
	}

	public InputStream getReturnedStream () throws Throwable
	{
		return ( null ) ;
	}
}
