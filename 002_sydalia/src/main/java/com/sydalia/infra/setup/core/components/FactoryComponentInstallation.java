package com.sydalia.infra.setup.core.components;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Builds the component installations that a setup process asks for. A mandatory component is
 * always built (its mode is set when it is prepared). An optional one is built when its install
 * flag is on; when the flag is off it is built for uninstall if it is installed, and left out
 * (null) if it is not.
 */
public class FactoryComponentInstallation
{
	/**
	 * @param serverParameterName the parameter that names the server of the component
	 */
	public ComponentInstallation produceMandatoryUnique(SetupProcess process, ComponentInstallationType type, String serverParameterName) throws PssInternalException
	{
		// The server is looked up by the name that the parameter holds, not by the parameter name
		// itself.
		DbServer server = getServer(process, process.getParameters().getParameterValue(serverParameterName, true));
		return new ComponentInstallation(type, server);
	}

	/**
	 * @param installParameterName the flag that says whether the component is wanted
	 */
	public ComponentInstallation produceOptionalUnique(SetupProcess process, ComponentInstallationType type, String serverParameterName, String installParameterName) throws PssInternalException
	{
		// An unset flag counts as off, so the component is then uninstalled or left out.
		boolean install = process.getParameters().getParameterValueAsBooleanWithDefault(installParameterName, false);
		if (install)
		{
			return produceMandatoryUnique(process, type, serverParameterName);
		}
		// With the flag off and no server named, there is nothing that could be installed, so no
		// installation check is made.
		String serverName = process.getParameters().getParameterValue(serverParameterName, false);
		if (serverName == null)
		{
			return null;
		}
		return getForUninstall(new ComponentInstallation(type, getServer(process, serverName)));
	}

	/**
	 * The collector of the tier's instance, on the collector server of the tier (the instance's
	 * server for a tier without a collector server of its own).
	 */
	public ComponentInstallationPerInstance produceMandatoryCollector(SetupProcess process, ComponentInstallationType type) throws PssInternalException
	{
		// The process must be a tier and the type must be a collector type; otherwise the casts
		// below throw ClassCastException.
		SetupProcessTier tier = (SetupProcessTier) process;
		DbServer collectorServer;
		if (tier instanceof SetupProcessTierWithCollector)
		{
			collectorServer = ((SetupProcessTierWithCollector) tier).getCollectorDbServer();
		}
		else
		{
			collectorServer = tier.getInstanceDbServer();
		}
		return new ComponentInstallationPerInstance((ComponentInstallationTypeCollector) type, collectorServer, tier.getInstanceTechnology(), tier.getInstanceServerName(), tier.getInstanceName());
	}

	public ComponentInstallationPerInstance produceOptionalCollector(SetupProcess process, ComponentInstallationType type, boolean install) throws PssInternalException
	{
		// The collector is built before the flag is checked, so both paths use the same server and
		// instance.
		ComponentInstallationPerInstance component = produceMandatoryCollector(process, type);
		if (install)
		{
			return component;
		}
		// getForUninstall returns its argument or null, so the cast keeps the per-instance type.
		return (ComponentInstallationPerInstance) getForUninstall(component);
	}

	/**
	 * @param installParameterName the flag that says whether the collector is wanted
	 */
	public ComponentInstallationPerInstance produceOptionalCollector(SetupProcess process, ComponentInstallationType type, String installParameterName) throws PssInternalException
	{
		boolean install = process.getParameters().getParameterValueAsBooleanWithDefault(installParameterName, false);
		return produceOptionalCollector(process, type, install);
	}

	/**
	 * An add-on installation on the server (such as an interpoint on the collector server).
	 */
	public ComponentInstallation produceOptionalInterPoint(SetupProcess process, ComponentInstallationType type, String installParameterName, DbServer server) throws PssInternalException
	{
		boolean install = process.getParameters().getParameterValueAsBooleanWithDefault(installParameterName, false);
		return produceOptionalInstallation(process, type, install, server);
	}

	public ComponentInstallation produceOptionalInstallation(SetupProcess process, ComponentInstallationType type, boolean install, DbServer server) throws PssInternalException
	{
		ComponentInstallation component = new ComponentInstallation(type, server);
		if (install)
		{
			return component;
		}
		return getForUninstall(component);
	}

	private ComponentInstallation getForUninstall(ComponentInstallation component) throws PssInternalException
	{
		// A component that is not installed needs no uninstall and is left out.
		if (!component.isComponentInstalled(false))
		{
			return null;
		}
		// Only the uninstall path sets a mode here. A component returned for install keeps the
		// mode it was constructed with.
		component.setMode(FactorySetupMode.UNINSTALL);
		return component;
	}

	private DbServer getServer(SetupProcess process, String serverName) throws PssInternalException
	{
		return process.getServers().getServerByName(serverName, true).getDbServer();
	}
}
