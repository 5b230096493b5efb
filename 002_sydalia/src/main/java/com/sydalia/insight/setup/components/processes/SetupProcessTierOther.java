/*
 * Defines the setup process for a generic application tier whose monitoring is configured by
 * protocol, monitor method, ports and remote servers. It declares the parameter and complex
 * sub-parameter keys, then appends a long chain of collection entries to the inherited ones:
 * questions, syntax checks, data loading, update, then verification. On parameter load it rebuilds
 * the detected proxy id and the remote server list from the database and the registry. It requests
 * no components, and a static helper reports alert point support only for this process type when
 * the monitor method is local.
 */
package com.sydalia.insight.setup.components.processes;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.components.entries.server.EntryServerVersionValidate;
import com.sydalia.infra.setup.components.entries.tier.EntryTierInstanceServerNameLowerCase;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryRemoteServerNameValidate;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.entries.apptier.network.EntryInsightNetworkPortsValidate;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherAppTierName;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherDynamicPortsExcludePrograms;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherDynamicPortsIncludePrograms;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherDynamicPortsProgramsValidate;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherGetAppTierType;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherGetMonitorMethod;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherGetMonitorPortsMethod;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherGetServers;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherInstanceName;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherInstanceNameValidate;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherLoadInstanceData;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherProtocolType;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherRemoteServers;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherServerValidate;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherStaticPorts;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherSyntaxMonitorMethod;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherSyntaxMonitorPorts;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherSyntaxRemoteServers;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherSyntaxStaticPorts;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherUpdateAppTier;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInstanceOther;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class SetupProcessTierOther extends SetupProcessTier
{
	public static final String PARAMETER_OTHER_PROTOCOL_TYPE = "other-protocol-type";
	public static final String PARAMETER_OTHER_APPTIER_TYPE = "other-apptier-type";
	public static final String PARAMETER_OTHER_MONITOR_METHOD = "other-monitor-method";
	public static final String PARAMETER_OTHER_MONITOR_BY_PORTS = "other-monitor-ports";
	public static final String PARAMETER_OTHER_STATIC_PORTS = "other-static-ports";
	public static final String PARAMETER_OTHER_DYNAMIC_PORTS_INCLUDE_PROGRAMS = "other-dynamic-ports-include-programs";
	public static final String PARAMETER_OTHER_DYNAMIC_PORTS_EXCLUDE_PROGRAMS = "other-dynamic-ports-exclude-programs";
	public static final String PARAMETER_OTHER_REMOTE_SERVERS = "other-remote-servers";
	public static final String PARAMETER_APPLICATION_NAME = "application-name";
	/**
	 * The instance server name parameter uses this key, which getInstanceServerNameParameterName
	 * returns.
	 */
	public static final String PARAMETER_SERVER_INSTANCE = "instance-server-machine-name";
	
	public static final String COMPLEX_PARAMETER_OTHER_DYNAMIC_PORTS_PROGRAM = "program";
	public static final String COMPLEX_PARAMETER_OTHER_STATIC_PORTS_FROM = "from";
	public static final String COMPLEX_PARAMETER_OTHER_STATIC_PORTS_TO = "to";
	
	@Override public TechnologyCode getInstanceTechnology()
	{
		return RegisteredProductInsight.TECHNOLOGY_OTHER;
	}
	
	/**
	 * Overrides the base name, so this tier's instance server is read from
	 * "instance-server-machine-name".
	 */
	@Override public String getInstanceServerNameParameterName() throws PssInternalException 
	{
		return PARAMETER_SERVER_INSTANCE;
	}
	
	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		// No prerequisite processes are declared; null is returned.
		return null;
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		// Inherited entries come first; the tier's own entries are appended in the order below.
		CollectionEntries collectionEntries = super.getCollectionEntries();
		
		// Validation of the server, network ports and instance name is added before the questions
		// that gather app tier type, monitor method, servers and port method.
		collectionEntries.addEntry(new EntryOtherServerValidate(this));
		collectionEntries.addEntry(new EntryInsightNetworkPortsValidate(this));
		collectionEntries.addEntry(new EntryOtherInstanceNameValidate(this));
		collectionEntries.addEntry(new EntryOtherGetAppTierType(this));
		collectionEntries.addEntry(new EntryOtherGetMonitorMethod(this));
		collectionEntries.addEntry(new EntryOtherGetServers(this));
		collectionEntries.addEntry(new EntryOtherGetMonitorPortsMethod(this));
		collectionEntries.addEntry(new EntryOtherProtocolType(this));
		// Syntax entries for monitor method, monitor ports, static ports and remote servers follow
		// the protocol entry, and then instance data is loaded.
		collectionEntries.addEntry(new EntryOtherSyntaxMonitorMethod(this));
		collectionEntries.addEntry(new EntryOtherSyntaxMonitorPorts(this));
		collectionEntries.addEntry(new EntryOtherSyntaxStaticPorts(this));
		collectionEntries.addEntry(new EntryOtherSyntaxRemoteServers(this));
		collectionEntries.addEntry(new EntryOtherLoadInstanceData(this));
		collectionEntries.addEntry(new EntryOtherInstanceName(this));
		// Dynamic-port program validation is added ahead of the exclude and include program
		// entries.
		collectionEntries.addEntry(new EntryOtherDynamicPortsProgramsValidate(this));
		collectionEntries.addEntry(new EntryOtherDynamicPortsExcludePrograms(this));
		collectionEntries.addEntry(new EntryOtherDynamicPortsIncludePrograms(this));
		collectionEntries.addEntry(new EntryOtherStaticPorts(this));
		collectionEntries.addEntry(new EntryOtherRemoteServers(this));

		// The update and app tier name entries close the tier-specific part, before the shared
		// verification entries.
		collectionEntries.addEntry(new EntryOtherUpdateAppTier(this));
		collectionEntries.addEntry(new EntryOtherAppTierName(this));

		// verification
		collectionEntries.addEntry(new EntryTierInstanceServerNameLowerCase(this));
		collectionEntries.addEntry(new EntryRemoteServerNameValidate(this));
        // The focal and framework checks receive the Other technology, matching
        // getInstanceTechnology.
        collectionEntries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductInsight.TYPE_FOCAL));
        collectionEntries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductInsight.TYPE_FOCAL, RegisteredProductInsight.TECHNOLOGY_OTHER));
        collectionEntries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductInsight.TECHNOLOGY_OTHER));
		
		return collectionEntries;
	}

	@Override
	protected void loadSelfParameters(final LoadPasswords loadPasswords, final boolean blockByServerVersion) throws PssInternalException
	{
		// Runs first; the lookup below then uses this process's instance server, technology and
		// name.
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		
		// Loads the instance by server, technology and name (both flags true) and stores its proxy
		// id as "detected-proxy-id".
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(this.getInstanceDbServer(), this.getInstanceTechnology(), this.getInstanceName(), true, true);
		this.getParameters().setParameter("detected-proxy-id", dbInstance.getProxy().getId());
		
		InstallerInstanceOther installerInstanceOther = new InstallerInstanceOther(this);
		// The registry is loaded on a new installer before it is asked for the TCP instance
		// installations.
		installerInstanceOther.registryLoad();
		
		// Each returned string is used as a remote server name and becomes one sub-parameter
		// below.
		LinkedList<String> remoteServers = installerInstanceOther.getInstallationsForTcpInstance();

		// Built with an empty value and filled from the list; an empty list yields a complex
		// parameter with no sub-parameters.
		ComplexParameter cp = new ComplexParameter(PARAMETER_OTHER_REMOTE_SERVERS, "");
		String[] names = { "remote-server" };
		
		for(String remoteServer : remoteServers)
		{
			// When blocking by server version, each remote server is loaded through this process's
			// proxy and validated before it is added. If validation throws, the loop stops and the
			// parameter below is not set.
			if (blockByServerVersion)
			{
				DbServer dbServer = DbServer.loadByProxyAndName(this.getProxy(), remoteServer, true, true);
				EntryServerVersionValidate.validateServerVersion(dbServer, false);
			}
			
			// Every sub-parameter uses the single name "remote-server"; for example, servers a and
			// b give two "remote-server" sub-parameters with values a, then b.
			cp.addSubParameter(names, remoteServer);
		}
		
		this.getParameters().setParameter(cp);
	}

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException
    {
    	// An empty collection, not null: this tier requests no components.
    	ComponentsInstallations componentsInstallations = new ComponentsInstallations();
    	
    	
    	return componentsInstallations;
    }

	/**
	 * @param setupProcess setupProcess
	 * @return true if alerts point supported
	 */
	public static boolean isAlertsPointSupported(SetupProcess setupProcess) throws PssInternalException 
	{
		// A process of any other type yields false without any parameters being read; for this
		// type, the instance method decides.
		if (setupProcess instanceof SetupProcessTierOther)
		{
			return ((SetupProcessTierOther) setupProcess).isAlertsPointSupported();
		}
		return false;
	}

	/**
	 * @return true if alerts point supported
	 */
	public boolean isAlertsPointSupported() throws PssInternalException 
	{
		// True only when the monitor method value equals "local" exactly, since the comparison is
		// case-sensitive; any other value, such as "Local", returns false.
		if (getParameters().getParameterValue(SetupProcessTierOther.PARAMETER_OTHER_MONITOR_METHOD, true).equals("local"))
		{
			return true;
		}
		return false;
	}
}
