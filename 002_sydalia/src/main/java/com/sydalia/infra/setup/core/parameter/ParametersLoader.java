package com.sydalia.infra.setup.core.parameter;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallationPerInstance;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Loads into a setup process's parameters what is installed already: whether a component is
 * installed (a per-instance collector for the tier's instance on the tier's collector server, any
 * other component on the process's proxy), and the server it is installed on with that server's
 * parameters.
 */
public class ParametersLoader
{
	private SetupProcess m_process;

	public ParametersLoader(SetupProcess process)
	{
		m_process = process;
	}

	private DbInstallation getInstallation(ComponentInstallationType type) throws PssInternalException
	{
		return DbInstallation.loadByComponentInstallationType(m_process.getProxy(), type, false, false);
	}

	/**
	 * Sets the flag parameter to whether the component is installed.
	 *
	 * @return whether it is installed
	 */
	public boolean loadExistParameter(ComponentInstallationType type, String existParameterName) throws PssInternalException
	{
		boolean installed;
		// A collector is installed per instance. For a tier, it is looked up for the tier's
		// technology, server name and instance; any other component is looked up on the process's
		// proxy.
		if (type instanceof ComponentInstallationTypeCollector && m_process instanceof SetupProcessTier)
		{
			SetupProcessTier tier = (SetupProcessTier) m_process;
			// A tier with a collector looks on its collector server, and any other tier on its
			// instance's own server.
			DbServer collectorServer = tier instanceof SetupProcessTierWithCollector ? ((SetupProcessTierWithCollector) tier).getCollectorDbServer() : tier.getInstanceDbServer();
			installed = new ComponentInstallationPerInstance((ComponentInstallationTypeCollector) type, collectorServer, tier.getInstanceTechnology(),
					tier.getInstanceServerName(), tier.getInstanceName()).isComponentInstalled(false);
		}
		else
		{
			installed = getInstallation(type) != null;
		}
		// The flag is written also when it is false, so an earlier true does not stay.
		m_process.getParameters().setParameter(existParameterName, installed);
		return installed;
	}

	/**
	 * Sets the server parameter to the server the component is installed on, with that server's
	 * parameters; nothing when it is not installed.
	 */
	public void loadServerParameter(ComponentInstallationType type, String serverParameterName, LoadPasswords loadPasswords, boolean blockByServerVersion)
			throws PssInternalException
	{
		DbServer server;
		// This is the same choice of server as in loadExistParameter.
		if (type instanceof ComponentInstallationTypeCollector && m_process instanceof SetupProcessTier)
		{
			SetupProcessTier tier = (SetupProcessTier) m_process;
			server = tier instanceof SetupProcessTierWithCollector ? ((SetupProcessTierWithCollector) tier).getCollectorDbServer() : tier.getInstanceDbServer();
			if (!new ComponentInstallationPerInstance((ComponentInstallationTypeCollector) type, server, tier.getInstanceTechnology(),
					tier.getInstanceServerName(), tier.getInstanceName()).isComponentInstalled(false))
			{
				// When nothing is installed, the server parameter keeps whatever value it had.
				return;
			}
		}
		else
		{
			DbInstallation installation = getInstallation(type);
			if (installation == null)
			{
				return;
			}
			server = installation.getServer();
		}
		// The server's name is set before its parameters are loaded into the same parameters.
		m_process.getParameters().setParameter(serverParameterName, server.getName());
		SetupProcessServer.loadServerParameters(server, m_process.getParameters(), blockByServerVersion, true, loadPasswords);
	}

	/**
	 * loadExistParameter and, when the component is installed, loadServerParameter.
	 *
	 * @return whether it is installed
	 */
	public boolean loadServerAndExistParameter(ComponentInstallationType type, String existParameterName, String serverParameterName, LoadPasswords loadPasswords,
			boolean blockByServerVersion) throws PssInternalException
	{
		boolean installed = loadExistParameter(type, existParameterName);
		if (installed)
		{
			// loadServerParameter looks the installation up again on its own.
			loadServerParameter(type, serverParameterName, loadPasswords, blockByServerVersion);
		}
		return installed;
	}
}
