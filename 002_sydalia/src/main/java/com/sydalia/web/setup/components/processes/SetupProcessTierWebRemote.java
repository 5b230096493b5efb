/*
 * Sets up the remote form of the web application tier. It reports the web technology and the
 * remote collector type, and has no components or prerequisite processes of its own. On top of the
 * inherited members it adds a remote setup-mode validation entry and a remote web instance
 * installer. Parameter loading first runs the loader shared with the J2EE remote tier, then the
 * inherited one.
 */
package com.sydalia.web.setup.components.processes;

import com.sydalia.infra.setup.components.entries.tier.EntryTierRemoteSetupModeValidate;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.j2ee.setup.components.processes.SetupProcessTierJ2eeRemote;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.installers.InstallerInstanceWebRemote;

public class SetupProcessTierWebRemote extends SetupProcessTierRemote
{

	/**
	 * Process name returned by getName.
	 */
	public static String PROCESS_NAME = "apptier-ww-remote";

	public TechnologyCode getInstanceTechnology()
	{
		return RegisteredProductWeb.TECHNOLOGY_WEB;
	}

	public String getName()
	{
		return PROCESS_NAME;
	}

	/**
	 * No component installations are declared for the remote tier; the method returns null rather
	 * than an empty collection.
	 */
	protected ComponentsInstallations getComponents()
			throws PssInternalException
	{
		return null;
	}

	/**
	 * No prerequisite processes; this also returns null.
	 */
	protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		return null;
	}

	public CollectionEntries getCollectionEntries()
			throws PssInternalException
	{
		CollectionEntries result = super.getCollectionEntries();
		result.addEntry(new EntryTierRemoteSetupModeValidate(this));
		return result;
	}

	/**
	 * The remote type from RegisteredProductWeb is used as the collector type for this tier.
	 */
	public ComponentInstallationType getCollectorType()
			throws PssInternalException
	{
		return RegisteredProductWeb.TYPE_REMOTE;
	}

	protected Installers getSelfInstallers() throws PssInternalException
	{
		Installers result = super.getSelfInstallers();

		result.addInstaller(new InstallerInstanceWebRemote(this));

		return result;
	}

	/**
	 * The shared J2EE remote loader fills this process's parameters first, and the inherited
	 * loader runs after it on the same parameter set.
	 */
	protected void loadSelfParameters(LoadPasswords loadPasswords,
			boolean blockByServerVersion) throws PssInternalException
	{
		SetupProcessTierJ2eeRemote.loadSelfParametersShared(loadPasswords,
				blockByServerVersion, this.getParameters());
		super.loadSelfParameters(loadPasswords, blockByServerVersion);

	}

}
