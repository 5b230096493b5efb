/*
 * Defines the remote variant of the OS tier setup process, named "apptier-os-remote". It supplies
 * no components and no required processes (both null), reports the remote collector type, adds a
 * remote setup-mode validation entry to the inherited entries, and appends a remote OS instance
 * installer after the inherited self installers. Parameter loading calls the shared J2EE remote
 * loader before the inherited load.
 */
package com.sydalia.insight.setup.components.processes;

import com.sydalia.infra.setup.components.entries.tier.EntryTierRemoteSetupModeValidate;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInstanceOsRemote;
import com.sydalia.j2ee.setup.components.processes.SetupProcessTierJ2eeRemote;
import com.sydalia.shared.util.exception.PssInternalException;

public class SetupProcessTierOsRemote extends SetupProcessTierRemote
{
	/**
	 * Returned by getName, so this string is the process's name.
	 */
	public static String PROCESS_NAME = "apptier-os-remote";

	@Override public TechnologyCode getInstanceTechnology()
	{
		return RegisteredProductInsight.TECHNOLOGY_OS;
	}

	@Override public String getName()
	{
		return PROCESS_NAME;
	}

	@Override protected ComponentsInstallations getComponents() throws PssInternalException
	{
		// Null rather than an empty collection: this process declares no components of its own.
		return null;
	}

	@Override protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		return null;
	}

	@Override public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		final CollectionEntries collectionEntries = super.getCollectionEntries();

		collectionEntries.addEntry(new EntryTierRemoteSetupModeValidate(this));

		return collectionEntries;
	}

	@Override public ComponentInstallationType getCollectorType() throws PssInternalException
	{
		return RegisteredProductInsight.TYPE_REMOTE;
	}

	@Override protected Installers getSelfInstallers() throws PssInternalException
	{
		final Installers selfInstallers = super.getSelfInstallers();
		// Appended after the inherited self installers.
		selfInstallers.addInstaller(new InstallerInstanceOsRemote(this));

		return selfInstallers;
	}

	@Override protected void loadSelfParameters(final LoadPasswords loadPasswords, final boolean blockByServerVersion) throws PssInternalException
	{
		// The shared loader runs before the inherited load and writes into this process's
		// parameters, which it receives directly.
		SetupProcessTierJ2eeRemote.loadSelfParametersShared(loadPasswords, blockByServerVersion, this.getParameters());
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
	}
}
