/*
 * Reports whether LDAP management is in use by writing true or false as text in a
 * usingExternalRepository element; the request's content is ignored and no stream is returned.
 */
package com.sydalia.infra.roles.requests.general;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestUseExternalRepository implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "use-external-repository" ;

	public void doWork ( Element request, Element response )
			throws Throwable
	{
		response.addContent ( new Element ( "usingExternalRepository" ).setText (
				String.valueOf ( LDAPServices.isUsingLDAPManagment () ) ) ) ;
	}

	public InputStream getReturnedStream () throws Throwable
	{
		return null ;
	}
}
