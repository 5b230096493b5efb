/*
 * Turns one server into a relay, or undoes that change. The server id and an install flag are read
 * first. The server row is loaded through DbServer and wrapped in a RemoteServer. Then either
 * updateToRelay or rollbackRelay runs on that RemoteServer. Nothing is written to the reply.
 */
package com.sydalia.infra.setup.requests.installers;

import com.sydalia.infra.communication.relay.install.RemoteServer;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestI3fpRelay implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "i3fp-relay";
	public static final String ELEMENT_SERVER_ID = "server-id";
	public static final String ELEMENT_RELAY = "install-relay";

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	public void doWork(Element in, Element out) throws Throwable
	{
		int serverId = XmlUtility.getChildTextMandatoryAsInt(in, ELEMENT_SERVER_ID);
		boolean toInstall = XmlUtility.getChildTextMandatoryAsBoolean(in, ELEMENT_RELAY);
		DbServer dbServer = DbServer.loadById(serverId, true);
		RemoteServer server = new RemoteServer(dbServer);
		// True installs the relay and false rolls it back. Both branches act on the same
		// RemoteServer built from the loaded row.
		if (toInstall)
			server.updateToRelay();
		else
			server.rollbackRelay();
	}
}
