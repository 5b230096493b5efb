/*
 * Handles the "change-password-encryption" request by calling
 * ServiceConfiguration.updatePasswords; the request content is not read, nothing is written to the
 * response, and no stream is returned.
 */
package com.sydalia.infra.services.requests;

import com.sydalia.infra.services.core.ServiceConfiguration;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestChangePasswordsEncryption implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "change-password-encryption";
	
	public InputStream getReturnedStream() throws Exception
	{
		return null;
	}

	public void doWork(Element requestElement, Element responseElement) throws Throwable
	{
		ServiceConfiguration.updatePasswords();
	}
}
