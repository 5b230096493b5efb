/*
 * Handles an update-agent request by resolving the agent's install alias and passing it to
 * CacheUpdate.updateAlias. The static getAlias is shared with RequestAgentThreads, so both
 * requests identify an agent the same way, by server id and product.
 */
package com.sydalia.infra.logger.requests;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestUpdateAgent implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "update-agent";

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
	
	public void doWork(Element request, Element response) throws Throwable
	{
		String alias;
		
		alias = getAlias(request);
		
		CacheUpdate.updateAlias(alias);
	}
	
	/**
	 * Scans the server's installations for the first one whose product code matches the requested
	 * product and builds its alias from the installation id. It throws InfraException when no
	 * installation matches, and it only returns after verifyAgentUp completes without throwing.
	 */
	public static String getAlias(Element request) throws PssInternalException
	{
		int                 server;
		String           product;
		DbServer       dbServer;
		String           alias;
		CommunicationVerifier cv;
		
		MainThread.setMainThread(true);

		server  = XmlUtility.getChildTextMandatoryAsInt(request, "server");
		product = XmlUtility.getChildTextMandatory(request, "product");

		dbServer = DbServer.loadById(server, true);
		
		alias = null;
		for (DbInstallation inst: dbServer.getInstallations(false))
		{
			if (inst.getProduct().getProductCode().equals(product))
			{
				// For example, an installation with id 42 gives the alias "/install_id/42", and
				// the break makes the first match win.
				alias = "/install_id/" + inst.getId();
				break;
			}
		}

		// For server 5, the message reads "agent not found: 5-" followed by the product text from
		// the request.
		if (alias == null) throw new InfraException(null,"agent not found: " + server + "-" + product);
      
		cv = new CommunicationVerifier();
		cv.verifyAgentUp(alias);
		
		return alias;
	}
}
