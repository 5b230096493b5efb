/*
 * Drives setup of a J2EE application tier through a remote collector. It installs no components of
 * its own, adds the remote setup mode validation to the base entries and appends the remote J2EE
 * instance installer to the base installers. Before the base parameter load runs, a shared static
 * step rejects the EXTRICATE password mode. When the detected proxy has no consumer servers yet,
 * that step also sets the collector server machine name to the server where the focal is
 * installed.
 */
package com.sydalia.j2ee.setup.components.processes;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.process.EntryProxyId;
import com.sydalia.infra.setup.components.entries.tier.EntryTierRemoteSetupModeValidate;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.installers.InstallerInstanceJ2eeRemote;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class SetupProcessTierJ2eeRemote extends SetupProcessTierRemote
{
	/**
	 * The value getName returns for this process.
	 */
	public static String PROCESS_NAME = "apptier-je-remote";
	
	@Override
	public TechnologyCode getInstanceTechnology()
	{
		return RegisteredProductJ2ee.TECHNOLOGY_J2EE;
	}
	
	@Override
	public String getName()
	{
		return SetupProcessTierJ2eeRemote.PROCESS_NAME;
	}
	
	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
		return null;
	}
	
	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		return null;
	}
	
	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		//adding entries
		CollectionEntries collectionEntries		= super.getCollectionEntries();

		// remote setup installers validations
		collectionEntries.addEntry(new EntryTierRemoteSetupModeValidate(this));
		
		return collectionEntries;
	}
	
	@Override
	public ComponentInstallationType getCollectorType() throws PssInternalException
	{
		// Selects the remote collector type rather than the TYPE_COLLECTOR that the local J2EE
		// tier installs.
		return RegisteredProductJ2ee.TYPE_REMOTE_COLLECTOR;
	}
	
	@Override
	protected Installers getSelfInstallers() throws PssInternalException
	{
		Installers selfInstallers = super.getSelfInstallers();
		
		// Add Local Installers
		selfInstallers.addInstaller(new InstallerInstanceJ2eeRemote(this));
		
		return selfInstallers;
	}
	
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
	{
		// The shared step runs before the base load, so any collector-server-machine-name it sets
		// is already present when the base load starts.
		SetupProcessTierJ2eeRemote.loadSelfParametersShared(loadPasswords, blockByServerVersion, this.getParameters());
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
	}
	
	/**
	 * Public and static, taking the Parameters directly, so it can run against a parameter set
	 * without an instance of this class.
	 */
	public static void loadSelfParametersShared(LoadPasswords loadPasswords, boolean blockByServerVersion, Parameters parameters) throws PssInternalException
	{
		if(loadPasswords.equals(LoadPasswords.EXTRICATE))
		{
			// Every other LoadPasswords value passes; EXTRICATE stops the load with error code
			// 11309 before the proxy is looked up.
			throw new InfraException(11309, "not supported");
		}
		
		DbProxy proxy				= EntryProxyId.detectProxy(parameters, true);
		
		// when the proxy already has consumers, the collector server is left as is
		DbServers consumers			= DbServers.loadByProxy(proxy, true, false).filterByConsumer(true);
		if(consumers.size() > 0)
		{
			return;
		}
		
		// otherwise default to the server the focal is installed on
		parameters.setParameter("collector-server-machine-name", RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(proxy).getName());
	}
}
