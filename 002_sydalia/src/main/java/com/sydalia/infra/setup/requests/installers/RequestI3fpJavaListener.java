/*
 * Installs or rolls back the Java listener on one server. The server id and a boolean flag are
 * read from the request, and a JavaListener is built for that id. It then calls updateToJava when
 * the flag is true and rollbackJava when it is false. The reply stays empty.
 */
package com.sydalia.infra.setup.requests.installers;

import com.sydalia.infra.setup.core.server.JavaListener;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestI3fpJavaListener implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "i3fp-install-java";
	public static final String ELEMENT_SERVER_ID = "server-id";
	public static final String ELEMENT_JAVA = "install-java";

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	public void doWork(Element in, Element out) throws Throwable
	{
		int serverId = XmlUtility.getChildTextMandatoryAsInt(in, ELEMENT_SERVER_ID);
		// Both values are read before the JavaListener is built, so if either read throws, no
		// listener object is created.
		boolean doInstall = XmlUtility.getChildTextMandatoryAsBoolean(in, ELEMENT_JAVA);
		JavaListener script = new JavaListener(serverId);
		
		//real work
		if (doInstall)
		{
			script.updateToJava();
		}
		else
		{
			script.rollbackJava();
		}
	}
}
