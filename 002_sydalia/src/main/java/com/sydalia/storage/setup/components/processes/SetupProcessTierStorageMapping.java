/*
 * Setup process for a storage-mapping tier. It ties together the tier's parameters, collection
 * entries, required processes and components. The proxy detected from the parameters decides
 * whether the required focal process and the focal type checked by the entries are the SQL Server
 * or the Oracle variants. Collection entries add storage-specific entries and then general tier
 * checks to the base set, and every ASM detail entry depends on the ASM-enabled entry. Loading an
 * existing tier copies the instance vendor into storage-type and loads the registry through the
 * mapping installation type; components are a mandatory mapping plus a collector on the same
 * server and mode.
 */
package com.sydalia.storage.setup.components.processes;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.entries.process.EntryProxyId;
import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.process.SetupProcessTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessFocalOracle;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessFocalSqlServer;
import com.sydalia.storage.setup.components.RegisteredProductStorage;
import com.sydalia.storage.setup.components.entries.EntryStorageApptierInstanceNameValidate;
import com.sydalia.storage.setup.components.entries.EntryStorageEmcAsmEnabled;
import com.sydalia.storage.setup.components.entries.EntryStorageEmcAsmEnabledValidate;
import com.sydalia.storage.setup.components.entries.EntryStorageEmcAsmEncryptedPassword;
import com.sydalia.storage.setup.components.entries.EntryStorageEmcAsmHome;
import com.sydalia.storage.setup.components.entries.EntryStorageEmcAsmInstance;
import com.sydalia.storage.setup.components.entries.EntryStorageEmcAsmPort;
import com.sydalia.storage.setup.components.entries.EntryStorageEmcAsmUser;
import com.sydalia.storage.setup.components.entries.EntryStorageEmcAsmValidate;
import com.sydalia.storage.setup.components.entries.EntryStorageEmcDatabaseFile;
import com.sydalia.storage.setup.components.entries.EntryStorageEmcDatabaseFileVerify;
import com.sydalia.storage.setup.components.entries.EntryStorageEmcGateEnabled;
import com.sydalia.storage.setup.components.entries.EntryStorageEmcGateEnabledValidate;
import com.sydalia.storage.setup.components.entries.EntryStorageEmcGateIp;
import com.sydalia.storage.setup.components.entries.EntryStorageEmcGatePort;
import com.sydalia.storage.setup.components.entries.EntryStorageEmcGateValidate;
import com.sydalia.storage.setup.components.entries.EntryStorageGetServers;
import com.sydalia.storage.setup.components.entries.EntryStorageSetInstance;
import com.sydalia.storage.setup.components.entries.EntryStorageType;
import com.sydalia.storage.setup.components.entries.EntryStorageTypeValidate;
import com.sydalia.storage.setup.components.types.ComponentInstallationTypeStorageMapping;

public class SetupProcessTierStorageMapping extends SetupProcessTierLocal
{
	/**
	 * The storage-type key is shared: EntryStorageType, EntryStorageTypeValidate and
	 * InstallerInstanceStorageMapping all read or set this parameter.
	 */
	public static final String PARAMETER_STORAGE_TYPE="storage-type";
	public static final String PARAMETER_EMC_DATABASE_FILE="emc-database-file";
	public static final String PARAMETER_EMC_GATE_ENABLED="emc-gatekeeper-enabled";
	public static final String PARAMETER_EMC_GATE_IP="emc-gatekeeper-ip";
	public static final String PARAMETER_EMC_GATE_PORT="emc-gatekeeper-port";
	public static final String PARAMETER_EMC_ASM_ENABLED="emc-asm-enabled";
	public static final String PARAMETER_EMC_ASM_INSTANCE="emc-asm-instance";
	public static final String PARAMETER_EMC_ASM_PORT="emc-asm-port";
	public static final String PARAMETER_EMC_ASM_HOME="emc-asm-home";
	public static final String PARAMETER_EMC_ASM_USER="emc-asm-user";
	public static final String PARAMETER_EMC_ASM_ENCRYPTED_PASSWORD="emc-asm-encrypted-password";
	public static final String PARAMETER_EMC_ASM_CLEAR_PASSWORD="emc-asm-clear-password";
	
	public SetupProcessTierStorageMapping()
	{
	}
	
	@Override
	public TechnologyCode getInstanceTechnology()
	{	
		// The same technology code is passed to EntryAppTierRequiresFramework and
		// EntryVerifyFocalInstalled in addGeneralEntries.
		return RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING;
	}

	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		// The proxy is detected from the current parameters, with true passed as the second
		// argument. Its configuration then selects the required focal process.
		DbProxy dbProxy=EntryProxyId.detectProxy(getParameters(),true);
	
		SetupProcesses setupProcesses=new SetupProcesses();
		
		ProxyConfiguration proxyConfiguration=new ProxyConfiguration(dbProxy);
		
		// A SQL Server environment requires SetupProcessFocalSqlServer, and any other
		// configuration falls back to SetupProcessFocalOracle. Exactly one required process is
		// returned either way.
		if (proxyConfiguration.isSqlServerEnvironment())
			setupProcesses.addSetupProcess(new SetupProcessFocalSqlServer());
		else
			setupProcesses.addSetupProcess(new SetupProcessFocalOracle());
		
		return setupProcesses;
	}

	@Override
	public CollectionEntries getCollectionEntries()	throws PssInternalException
	{
		CollectionEntries entries=super.getCollectionEntries();

		// Specific entries are added before general ones, so in the collection they follow the
		// base entries and precede the tier name and focal checks.
		addSpecificEntries(entries);
		addGeneralEntries(entries);
		
		return entries;
	}
	
	private void addGeneralEntries(CollectionEntries entries) throws PssInternalException
	{
		entries.addEntry(new EntryTierName(this));
		
		entries.addEntry(new EntryAppTierRequiresFramework(this,RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING));

		// The proxy is detected again with the same arguments as in getRequiredProcesses. The
		// focal type chosen below therefore follows the same SQL Server or Oracle rule as the
		// required focal process.
		DbProxy dbProxy=EntryProxyId.detectProxy(getParameters(),true);

		ComponentInstallationTypeFocal focal;
		
		ProxyConfiguration proxyConfiguration=new ProxyConfiguration(dbProxy);
		
		if (proxyConfiguration.isSqlServerEnvironment())
			focal=RegisteredProductSqlServer.TYPE_FOCAL;
		else
			focal=RegisteredProductOracle.TYPE_FOCAL;

		// Both focal checks use the same focal type; the installed check also takes the storage
		// mapping technology.
		entries.addEntry(new EntryVerifyFocalUp(this,focal));

		entries.addEntry(new EntryVerifyFocalInstalled(this,focal,RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING));
	}
	
	private void addSpecificEntries(CollectionEntries entries) throws PssInternalException
	{
		entries.addEntry(new EntryStorageApptierInstanceNameValidate(this));

		entries.addEntry(new EntryStorageEmcDatabaseFile(this));
		entries.addEntry(new EntryStorageEmcGateEnabled(this));
		entries.addEntry(new EntryStorageEmcGateEnabledValidate(this));
		entries.addEntry(new EntryStorageEmcGateIp(this));
		entries.addEntry(new EntryStorageEmcGatePort(this));
		entries.addEntry(new EntryStorageEmcGateValidate(this));
		entries.addEntry(new EntryStorageGetServers(this));
		entries.addEntry(new EntryStorageEmcDatabaseFileVerify(this));
		entries.addEntry(new EntryStorageSetInstance(this));
		entries.addEntry(new EntryStorageType(this));
		entries.addEntry(new EntryStorageTypeValidate(this));
		entries.addEntry(new EntryStorageEmcAsmValidate(this));
		
		// The ASM-enabled entry is kept in a local variable because each of the six ASM entries
		// below takes it as a dependency.
		EntryStorageEmcAsmEnabled entryAsmEnabled=new EntryStorageEmcAsmEnabled(this);
		
		entries.addEntry(entryAsmEnabled);
		
		// Each call attaches the dependency before adding the entry, so the entry is already
		// linked to ASM-enabled when the collection receives it.
		addEntryWithDependency(new EntryStorageEmcAsmEnabledValidate(this),entryAsmEnabled,entries);
		addEntryWithDependency(new EntryStorageEmcAsmEncryptedPassword(this),entryAsmEnabled,entries);
		addEntryWithDependency(new EntryStorageEmcAsmInstance(this),entryAsmEnabled,entries);
		addEntryWithDependency(new EntryStorageEmcAsmPort(this),entryAsmEnabled,entries);
		addEntryWithDependency(new EntryStorageEmcAsmHome(this),entryAsmEnabled,entries);
		addEntryWithDependency(new EntryStorageEmcAsmUser(this),entryAsmEnabled,entries);
	}
	
	/**
	 * The second parameter is typed as EntryStorageEmcAsmEnabled, so this helper can attach a
	 * dependency only on that entry.
	 */
	private void addEntryWithDependency(CollectionEntry entry,EntryStorageEmcAsmEnabled entryAsmEnabled,CollectionEntries entries) throws PssInternalException
	{
		entry.addDependency(entryAsmEnabled);
		
		entries.addEntry(entry);
	}
	
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords,boolean blockByServerVersion) throws PssInternalException
	{
		// The base loading runs first. The storage-type parameter is then set from the instance
		// vendor, which replaces any value the base call stored under that name.
		super.loadSelfParameters(loadPasswords,blockByServerVersion);
		
		DbInstance dbInstance=getDbInstance();
		
		getParameters().setParameter(SetupProcessTierStorageMapping.PARAMETER_STORAGE_TYPE,dbInstance.getVendor());

		// Registry values for the mapping installation type are loaded last, with the same
		// LoadPasswords value that the base load received.
		ComponentInstallationTypeStorageMapping installation=new ComponentInstallationTypeStorageMapping();
		
		installation.registryLoad(this,loadPasswords);
	}
	
	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
		ComponentsInstallations componentInstallations=new ComponentsInstallations();
		
		FactoryComponentInstallation factory=new FactoryComponentInstallation();
	
		// The factory produces the mapping component as a mandatory collector, and its server and
		// mode are reused for the collector below.
		ComponentInstallation mapping=factory.produceMandatoryCollector(this,RegisteredProductStorage.TYPE_MAPPING);
		
		componentInstallations.addComponentInstallation(mapping);
	
		// The collector copies the mapping's server and mode. A mapping on server S in mode M
		// yields a collector also on S in mode M, so both components target one host.
		ComponentInstallation collector=new ComponentInstallation(RegisteredProductStorage.TYPE_COLLECTOR,mapping.getServer());
		
		collector.setMode(mapping.getMode());
		
		componentInstallations.addComponentInstallation(collector);
		
		return componentInstallations;
	}
}
