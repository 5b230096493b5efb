package com.sydalia.shared.util.communication;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.shared.util.exception.PssInternalException;

import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * The site configuration of this machine (the focal point's address, port and hash, and the local
 * machine name), read once from i3fp.xml and kept until clearCache or manualUpdate.
 */
public class SiteConfigParms
{
	private static final String LOCALHOST = "localhost";

	/**
	 * Shared by all instances; volatile so that a load, manualUpdate or clearCache on one thread
	 * is seen by the others.
	 */
	private static volatile SiteConfiguration m_configuration = null;

	private static volatile String m_localBindAddress = null;

	private SiteConfiguration getConfiguration() throws CommunicationException
	{
		// Read once into a local, so a clearCache on another thread cannot make this method return
		// null.
		SiteConfiguration configuration = m_configuration;
		if (configuration == null)
		{
			configuration = new SiteConfiguration();
			configuration.load();
			// Stored only after load returns, so a failed load leaves the cache empty and the next
			// call tries again.
			m_configuration = configuration;
		}
		return configuration;
	}

	/**
	 * Replaces the cached configuration with the given values; i3fp.xml is not read or written.
	 */
	public static void manualUpdate(String i3fpAddress, int i3fpPort, String localName)
	{
		SiteConfiguration configuration = new SiteConfiguration();
		configuration.setI3fpAddress(i3fpAddress);
		configuration.setI3fpPort(i3fpPort);
		configuration.setLocalName(localName);
		// Published only after every setter has run, so readers never see a half-filled
		// configuration.
		m_configuration = configuration;
	}

	public static void clearCache()
	{
		m_configuration = null;
	}

	/**
	 * The address that the local listener is bound to, or localhost when it listens on all
	 * interfaces.
	 */
	public static String getLocalBindAddress()
	{
		String address = m_localBindAddress;
		if (address == null)
		{
			try
			{
				address = new SetupFile().getBindListenerAddress();
			}
			catch (Exception e)
			{
				address = null;
			}
			// A failure reading the setup file, or a blank address, falls back to localhost; that
			// answer stays cached until clearLocalBindAddress.
			if ((address == null) || (address.trim().length() == 0))
			{
				address = LOCALHOST;
			}
			m_localBindAddress = address;
		}
		return address;
	}

	public static void clearLocalBindAddress()
	{
		m_localBindAddress = null;
	}

	public String getI3FPServerAddress() throws CommunicationException
	{
		return getConfiguration().getI3fpAddress();
	}

	public int getI3FPServerPort() throws CommunicationException
	{
		return getConfiguration().getI3fpPort();
	}

	public String getI3FPHash() throws CommunicationException
	{
		return getConfiguration().getI3fpHash();
	}

	public int getI3fpHashAsInteger() throws PssInternalException
	{
		return getConfiguration().getI3fpHashAsInteger();
	}

	public boolean isI3fpMachine() throws CommunicationException
	{
		return getConfiguration().getIsI3fp();
	}

	public String getLocalName() throws CommunicationException
	{
		return getConfiguration().getLocalName();
	}

	/**
	 * The server of this machine, found by the local machine name.
	 */
	public DbServer getLocalDbServer() throws PssInternalException
	{
		return DbServer.loadByNameGlobal(getLocalName(), false, true);
	}

	/**
	 * The server of this machine, found by its address and its listener's port: on the focal point
	 * those of the focal point, elsewhere the host name and the local infrastructure port.
	 */
	public DbServer getLocalDbServerByPort() throws PssInternalException
	{
		if (isI3fpMachine())
		{
			// On the focal point the server is looked up by the focal point's own address and
			// port.
			return DbServer.loadByFullNameAndPort(getI3FPServerAddress(), getI3FPServerPort(), false, true);
		}
		// The port of the infrastructure product's listener on this machine.
		int port = new ListenerPortsData().getProductPort(CommunicationConsts.PRODUCTCODE_INFRA);
		return DbServer.loadByFullNameAndPort(IpUtil.getLocalHostName(), port, false, true);
	}

	public boolean isLocalAddress(DbServer server) throws PssInternalException
	{
		return isLocalAddress(server.getFullName());
	}

	/**
	 * True when the name or address is this machine: its local name, its bind address, or an
	 * address of one of its interfaces.
	 */
	public boolean isLocalAddress(String address) throws CommunicationException
	{
		// A null name is never local.
		if (address == null)
		{
			return false;
		}
		// Names are compared first, ignoring case; the name is resolved only when none of them
		// match, and resolving may need a DNS lookup.
		if (address.equalsIgnoreCase(LOCALHOST) || address.equalsIgnoreCase(getLocalBindAddress())
			|| address.equalsIgnoreCase(IpUtil.getLocalHostName()) || address.equalsIgnoreCase(getLocalName()))
		{
			return true;
		}
		try
		{
			InetAddress inet = InetAddress.getByName(address);
			return inet.isLoopbackAddress() || inet.isAnyLocalAddress() || (NetworkInterface.getByInetAddress(inet) != null);
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
