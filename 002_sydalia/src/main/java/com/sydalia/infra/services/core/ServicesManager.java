package com.sydalia.infra.services.core;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * The services of a server, handled through the server's services handler: lists them, and sets
 * or drops the account that some of them run under.
 */
public class ServicesManager
{
	public static final String SERVICE_ID = "in-services";

	private DbServer m_server;
	private String[] m_servicesNames;

	public ServicesManager(DbServer server)
	{
		this(server, new String[0]);
	}

	public ServicesManager(DbServer server, String serviceName)
	{
		this(server, new String[] { serviceName });
	}

	public ServicesManager(DbServer server, String[] servicesNames)
	{
		m_server = server;
		m_servicesNames = servicesNames;
	}

	/**
	 * One service element per name, in the order given. With no names, the request names no
	 * service.
	 */
	private Element getServicesElement()
	{
		Element services = new Element("services");
		for (String name : m_servicesNames)
			services.addContent(new Element("service").setText(name));
		return services;
	}

	/**
	 * Shows each service of the server with the account it starts under.
	 */
	public void list() throws PssInternalException
	{
		Requestor requestor = new Requestor(SERVICE_ID, m_server);
		requestor.addRequest("get-installed-services");
		requestor.sendRequests();
		// The handler's answer must hold a services element. Each of its children holds a name and
		// a start-name.
		Element services = requestor.getFirstResponse().getChild("services");
		for (Element service : XmlUtility.getChildren(services))
			CliLogger.infoToScreen(service.getChildText("name") + " - " + service.getChildText("start-name"));
	}

	/**
	 * Makes the services run under the account (startName "localsystem", or "user" with the user's
	 * encrypted password and domain).
	 */
	public void update(String startName, String user, String encryptedPassword, String domain) throws PssInternalException
	{
		// The authentication and services elements sit side by side under root.
		// ServiceConfiguration(Element) can read the authentication back from such a request.
		Element data = new Element("root");
		data.addContent(new ServiceConfiguration(startName, user, encryptedPassword, domain).toXml());
		data.addContent(getServicesElement());
		Requestor requestor = new Requestor(SERVICE_ID, m_server);
		requestor.addRequest("change-specific-authentication", data);
		requestor.sendRequests();
	}

	/**
	 * Drops the services' own account, so they run under the general one.
	 */
	public void delete() throws PssInternalException
	{
		// Only the services are sent. Without an authentication element, the handler has nothing
		// to set.
		Element data = new Element("root");
		data.addContent(getServicesElement());
		Requestor requestor = new Requestor(SERVICE_ID, m_server);
		requestor.addRequest("delete-specific-authentication", data);
		requestor.sendRequests();
	}
}
