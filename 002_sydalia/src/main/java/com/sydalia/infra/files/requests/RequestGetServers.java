/*
 * Answers the get-servers request with collection XML. The XML lists every server loaded from the
 * database, each keyed by its numeric id and shown with a text built from its name, proxy alias
 * and installation folder. The main infrastructure server's id and text are supplied as defaults.
 * All proxies are loaded once up front, so each server's description looks its proxy up in memory
 * rather than per server.
 */
package com.sydalia.infra.files.requests;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Get the servers suitable for file commands
 *
 */
public class RequestGetServers implements InterfaceRequestXml {

	public final static String REQUEST_TYPE = "get-servers";

	public static final String SERVER				= "server";

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		response.addContent(getServers());
	}

	private Element getServers() throws PssInternalException {
		MainThread.setMainThread(true);
		
		DbProxies allProxies = DbProxies.loadAll(false);
		
		ComplexParameter parameter = new ComplexParameter(SERVER, "");

		// Two fields pair each entry: the id used as the value and the display text shown to the
		// user.
		String[] fields = { SERVER, SERVER + "-display" };

		for (DbServer server : DbServers.loadAll(true, false)) {
			String key = getServerDescription(server, allProxies);
			String value = Integer.toString(server.getId());
			// For example, server 7 adds the value "7" with its description as the display text.
			parameter.addSubParameter(fields, value, key);
		}

		// The defaults preselect the main infrastructure server, using the same description format
		// as the list entries.
		Parameters defaults = new Parameters();
		DbServer mainServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
		defaults.setParameter(SERVER, mainServer.getId());
		defaults.setParameter(SERVER + "-display", getServerDescription(mainServer, allProxies));
		
		Element xml = parameter.toCollectionXmlFormat(defaults, false, fields, true);
		
		return xml;
	}
	
	private String getServerDescription(DbServer server, DbProxies allProxies) throws PssInternalException {
		DbProxy proxy = allProxies.getById(server.getProxy().getId());
		
		// For example, server srv1 on proxy alias pA in folder F reads "srv1 (pA)", then seven
		// spaces, then F.
		String value = 
				server.getName() + " (" + proxy.getAlias() + ")" + 
				"       " +	
				server.getInstallationFolder();
		
		return value;
	}
}
