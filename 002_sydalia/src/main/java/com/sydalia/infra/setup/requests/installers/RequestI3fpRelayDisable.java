/*
 * Stops the relay process of a server named by its id in the request. It loads the server row and
 * passes that row's full name to I3FPRelay.stopServer.
 */
package com.sydalia.infra.setup.requests.installers;

import com.sydalia.infra.communication.relay.i3fp.I3FPRelay;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestI3fpRelayDisable implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "i3fp-relay-disable";
	public static final String ELEMENT_SERVER_ID = "server-id";

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	public void doWork(Element in, Element out) throws Throwable
	{
		int serverId = XmlUtility.getChildTextMandatoryAsInt(in, ELEMENT_SERVER_ID);
		DbServer dbServer = DbServer.loadById(serverId, true);
		// The stop call takes the full name, not the numeric id, which is why the database row has
		// to be loaded first.
		I3FPRelay.stopServer(dbServer.getFullName());
	}
}
