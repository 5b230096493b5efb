/*
 * Builds an XML site configuration for a server and pushes it to that server's listener with the
 * in-update-i3fp request. The configuration holds an address and port taken from the DbProxy, or
 * from a relay port set beforehand, together with an installation hash read from the registry, the
 * server's alias, and a flag set when the focal product is installed there. updateFileOnServer
 * first sends the file using the proxy's full name. For servers that are not relays it then checks
 * the connection, and if that fails it resends the file with the proxy's resolved IP and verifies
 * once more. Resolving the IP records it in m_ipUsed and m_i3fpIp, which callers read afterwards.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilderTraced;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jdom.Document;
import org.jdom.Element;

public class I3FocalPointFile
{
	private String m_serverAlias;
	private String m_serverFullName;
	private int m_serverPort;
	private boolean m_relay;
	private DbProxy m_dbProxy;

	private boolean m_ipUsed = false;
	private String m_i3fpIp;

	/**
	 * Null until setPortForRelay is called; while it is null the proxy's own port is written into
	 * the file.
	 */
	private Integer m_portForRelay;

	/**
	 * Takes alias, full name, port, relay flag and proxy from the stored server record.
	 */
	public I3FocalPointFile(DbServer dbServer) throws PssInternalException
	{
		this(
			dbServer.getName(),
			dbServer.getFullName(),
			dbServer.getPort(),
			dbServer.getRelay(),
			dbServer.getProxy()
		);
	}

	/**
	 * The getPort(true) and getUseRelay(true) results are unboxed here, so neither may be null.
	 */
	public I3FocalPointFile(ServerParameters parameters, DbProxy dbProxy) throws PssInternalException
	{
		this(
			parameters.getName(),
			parameters.getFullName(),
			parameters.getPort(true).intValue(),
			parameters.getUseRelay(true).booleanValue(),
			dbProxy
		);
	}

	public I3FocalPointFile(
		String serverAlias,
		String serverFullName,
		int serverPort,
		boolean relay,
		DbProxy dbProxy)
	{
		m_serverAlias = serverAlias;
		m_serverFullName = serverFullName;
		m_serverPort = serverPort;
		m_relay = relay;
		m_dbProxy = dbProxy;
	}

	public void updateFileOnServer() throws PssInternalException
	{
		//1st try without ip translation
		sendI3fpFileToServer(false);
		if (m_relay)
		{
			return;
		}

		ServerCheck serverCheck = new ServerCheck(m_serverFullName, m_serverPort);
		// If the server cannot connect using the name-based file, the file is resent with the IP
		// and the connection is checked again with verifyConnectToI3fp.
		if (!serverCheck.canConnectToI3fp())
		{
			// try to send the i3fp file with IP instead of full name
			sendI3fpFileToServer(true);
			serverCheck.verifyConnectToI3fp();
		}
	}

	//use i3fp name or translated ip
	private void sendI3fpFileToServer(boolean sendUsingI3fpIp) throws PssInternalException
	{
		// The address is computed again inside generateI3fpFile; this copy is used only in the
		// error parameters, so in IP mode the host is resolved twice.
		String i3fpAddress = getI3FocalPointName(sendUsingI3fpIp);
		String i3fpFileContent = generateI3fpFile(sendUsingI3fpIp);
		InputStream i3fpFileStream = new EnhancedString(i3fpFileContent).getInputStream();
		ClientData clientData = new ClientData(i3fpFileStream);

		ClientRequestor clientRequestor = new ClientRequestor("in-update-i3fp", m_serverFullName, m_serverPort);
		// Fixed timeout for this request, independent of any registry setting.
		clientRequestor.setTimeout(30000);

		// Stays true while the failure comes from sending or parsing; once the answer has parsed,
		// errors found in it are wrapped without this error number and parameters.
		boolean setErrorForGeneralException = true;
		try
		{
			clientData = clientRequestor.sendAndReceive(clientData);
			XmlBuilderTraced xmlBuilder = new XmlBuilderTraced(clientData.getReturnedInputStream());
			Document resultDocument = xmlBuilder.getDocument();

			setErrorForGeneralException = false;
			XmlAnswer.checkNoErrorAllLevels(resultDocument.getRootElement());
		}
		catch (Exception e)
		{
			// Catches any Exception, unchecked ones included, and always rethrows it as an
			// InfraException.
			InfraException setupException = new InfraException(e,
				"Unable to send i3fp file to server " + m_serverFullName + " port " + m_serverPort);
			if (setErrorForGeneralException)
			{
				setupException.setErrorNumber(11121);
				setupException.setParameter("i3fp", i3fpAddress);
				setupException.setParameter("port", m_dbProxy.getPort());
				setupException.setParameter("server", m_serverAlias);
			}
			throw setupException;
		}
	}

	public String generateI3fpFile(boolean sendUsingI3fpIp) throws PssInternalException
	{
		SiteConfiguration siteConfiguration = new SiteConfiguration();
		siteConfiguration.setI3fpAddress(getI3FocalPointName(sendUsingI3fpIp));

		int i3FocalPointPort;
		// e.g. after setPortForRelay(9000) the file carries 9000 whatever port the proxy uses.
		if (m_portForRelay == null)
		{
			i3FocalPointPort = m_dbProxy.getPort();
		}
		else
		{
			i3FocalPointPort = m_portForRelay.intValue();
		}
		siteConfiguration.setI3fpPort(i3FocalPointPort);

		// The hash is read from the registry through the proxy and written into the file
		// unchanged.
		String hash = QuickRegistry.getValue("/registry/products/infrastructure/setup/installation-hash/hash-value",
			m_dbProxy);
		siteConfiguration.setI3fpHash(hash);
		siteConfiguration.setLocalName(m_serverAlias);

		// Looked up by alias; a server not yet registered under the proxy gives null, and the
		// focal flag is then left unset.
		DbServer dbServer = DbServer.loadByProxyAndName(m_dbProxy, m_serverAlias, false, false);
		if (dbServer != null
				&& RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(dbServer, false))
		{
			siteConfiguration.setIsI3fp(true);
		}

		Element rootXmlElement = siteConfiguration.toXml();
		XmlPrinter xmlPrinter = new XmlPrinter(rootXmlElement);
		String i3fpContent = xmlPrinter.toString();
		return i3fpContent;
	}

	private String getI3FocalPointName(boolean sendUsingI3fpIp) throws PssInternalException
	{
		// The relay check comes first, so sendUsingI3fpIp has no effect for relay servers.
		if (m_relay)
		{
			// relay uses i3fp 127.0.0.1
			return "127.0.0.1";
		}

		String i3FocalPointName;
		if (sendUsingI3fpIp)
		{
			try
			{
				// Resolves the proxy's full name by DNS; on success the address is kept for
				// getIpUsed and getI3fpIp.
				i3FocalPointName = InetAddress.getByName(m_dbProxy.getFullName()).getHostAddress();
				m_ipUsed = true;
				m_i3fpIp = i3FocalPointName;
			}
			catch (UnknownHostException e)
			{
				throw new InfraException(e, "Unable to get i3 FocalPoint IP address.");
			}
		}
		else
		{
			i3FocalPointName = m_dbProxy.getFullName();
		}

		// Rejects a loopback result on both the name and the IP path, since a loopback address
		// would point the server at itself.
		if (i3FocalPointName.equals("127.0.0.1"))
		{
			throw new InfraException(null,
				"invalid ip translation (" + "127.0.0.1" + ") for host " + i3FocalPointName);
		}
		return i3FocalPointName;
	}

	/**
	 * Becomes true once any IP translation succeeds on this instance and is never reset.
	 */
	public boolean getIpUsed()
	{
		return m_ipUsed;
	}

	public String getI3fpIp()
	{
		return m_i3fpIp;
	}

	/**
	 * Returns the proxy's full name, which may differ from the address written in the file.
	 */
	public String getI3fpHost() throws PssInternalException
	{
		return m_dbProxy.getFullName();
	}

	/**
	 * Takes effect only if it is called before generateI3fpFile or updateFileOnServer.
	 */
	public void setPortForRelay(int portForRelay)
	{
		m_portForRelay = Integer.valueOf(portForRelay);
	}
}
