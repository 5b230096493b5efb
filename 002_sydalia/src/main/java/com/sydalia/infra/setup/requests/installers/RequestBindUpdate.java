/*
 * Reads the text of the mandatory bind child of the request and stores it as the bind listener
 * address in a new SetupFile, which is then created at infra/setup.xml. The reply element is left
 * empty and getReturnedStream returns null.
 */
package com.sydalia.infra.setup.requests.installers;

import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestBindUpdate implements InterfaceRequestXml
{
	
	public final static String REQUEST_TYPE = "bind-update";	
	
	public final static String BIND = "bind";	

	public void doWork(Element in, Element out) throws Throwable
	{
		Element bindElem = XmlUtility.getChildMandatory(in, BIND);
		
		String bind = bindElem.getText();		

		SetupFile setupFile = new SetupFile();
		setupFile.setBindListenerAddress(bind);
		// The path is passed as a relative string, and no other setting is taken from the request.
		setupFile.create ("infra/setup.xml");
		
	}

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
	
}
