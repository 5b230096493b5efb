/*
 * Manages registry entries for a generic monitored instance under
 * /registry/instances/other/<server>/<instance>, plus per-host entries under INSIGHT_HOSTS_PATH.
 * registryAdd prepares the network keys and applies the dynamic-port and remote-monitoring
 * settings read from the setup parameters. It then copies the instance parameters and syncs both
 * paths to the proxy. In copy, the monitor-ports parameter decides whether static ports or the
 * dynamic include/exclude lists are stored. The class also lists the servers holding network
 * installations for the instance and supplies the app tier name and, for Citrix, the application
 * code.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterComplex;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOther;
import com.sydalia.insight.setup.components.types.OtherMonitorMethodEnum;
import com.sydalia.insight.setup.components.types.OtherMonitorPortsEnum;
import com.sydalia.insight.setup.components.types.protocoltype.OtherProtocolTypeCitrix;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class InstallerInstanceOther extends InstallerInstance {
	
	/**
	 * Also used by the Tuxedo installer for the same host queue-size entry; the server machine
	 * name is appended directly after the trailing slash.
	 */
	public static String INSIGHT_HOSTS_PATH = "/registry/products/insight/hosts/";
	public static String INSIGHT_PCS_DYP_QUEUE_SIZE_PATH_SUFFIX = "/ipc/pcs_dyp_queue_size";
	
	/**
	 * Built after super(setupProcess) returns, each field maps a setup parameter name to a key
	 * below the instance path. copy writes the three RegistryParameterComplex fields only for the
	 * matching monitor-ports mode.
	 */
	private RegistryParameter m_otherProtocolType = new RegistryParameter("other-protocol-type", getInstanceRegistryPath() + "/network/protocol/");
	private RegistryParameter m_otherAppTierType = new RegistryParameter("other-apptier-type", getInstanceRegistryPath() + "/server-type/");
	private RegistryParameter m_otherAppTierMonitorMethod = new RegistryParameter("other-monitor-method", getInstanceRegistryPath() + "/monitor-method/");
	private RegistryParameter m_otherAppTierMonitorPorts = new RegistryParameter("other-monitor-ports", getInstanceRegistryPath() + "/network/monitor-ports");
	private RegistryParameterComplex m_otherAppTierPorts = new RegistryParameterComplex("other-static-ports", getInstanceRegistryPath() + "/network/ports");
	private RegistryParameterComplex m_otherAppTierDynamicPortsInclude = new RegistryParameterComplex("other-dynamic-ports-include-programs", getInstanceRegistryPath() + "/network/dynamicPorts/include");
	private RegistryParameterComplex m_otherAppTierDynamicPortsExclude = new RegistryParameterComplex("other-dynamic-ports-exclude-programs", getInstanceRegistryPath() + "/network/dynamicPorts/exclude");
	
	public InstallerInstanceOther(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	public void registryAdd() throws PssInternalException {
		String registryPath = getInstanceRegistryPath();
		RegistryWrapper.createDir(registryPath, getSetupProcess());
		
		registryPath += "/" + "network";
		registryPath += "/" + "ports";

		registryPath = getInstanceRegistryPath() + "/" + "network";
		registryPath += "/" + "dynamicPorts";
		// Both dynamicPorts keys are created empty whatever the monitor-ports mode is.
		RegistryWrapper.setValue(registryPath + "/include", "", getSetupProcess());
		RegistryWrapper.setValue(registryPath + "/exclude", "", getSetupProcess());

		Parameters parameters = getSetupProcess().getParameters();
		
		String monitorPorts =  parameters.getParameterValue("other-monitor-ports", true);
		String instanceServer = parameters.getParameterValue("instance-server-machine-name", true);
		String insightProductsPath = INSIGHT_HOSTS_PATH + instanceServer;
		RegistryWrapper.createDir(insightProductsPath, getSetupProcess());
		// In dynamic mode, a single range child_1 from 0 to 0 is written under network/ports, and
		// the host gets a queue size of 100. After this branch registryPath points at child_1, so
		// the first sync below targets it; otherwise registryPath still points at
		// network/dynamicPorts.
		if (monitorPorts.equalsIgnoreCase(OtherMonitorPortsEnum.MONITOR_PORTS_DYNAMIC.toString())) {
			registryPath = getInstanceRegistryPath() + "/network/ports/child_1";
			RegistryWrapper.setValue(registryPath + "/from", "0", getSetupProcess());
			RegistryWrapper.setValue(registryPath + "/to", "0", getSetupProcess());
			
			RegistryWrapper.setValue(insightProductsPath + INSIGHT_PCS_DYP_QUEUE_SIZE_PATH_SUFFIX, "100", getSetupProcess());
		}
		String monitorMethod = parameters.getParameterValue("other-monitor-method", true);
		// Remote monitoring copies the detected IPs of this server into the host's ips key. For
		// example, server web01 reads detected-network-ips_web01 into
		// /registry/products/insight/hosts/web01/ips.
		if (monitorMethod.equalsIgnoreCase(OtherMonitorMethodEnum.MONITOR_METHOD_REMOTE.toString())) {  
			RegistryParameterComplex ips = new RegistryParameterComplex("detected-network-ips_" + instanceServer, INSIGHT_HOSTS_PATH + instanceServer + "/ips");
			ips.copy(getSetupProcess(), true);
		}
		
		// Install mode is true here; registryLoad calls the same copy with false.
		copy(true);

		QuickRegistryFileSync.syncFileToProxyByPath(registryPath, getSetupProcess().getProxy().getId(), false);
		QuickRegistryFileSync.syncFileToProxyByPath(insightProductsPath, getSetupProcess().getProxy().getId(), false);
	}
	
	
	public void registryRemove() throws PssInternalException {
		String registryPath = getInstanceRegistryPath();
		RegistryWrapper.delete(registryPath, getSetupProcess());
	}
	
	
	/**
	 * Edit reruns add in full, so the directories, the child_1 range and the queue size are
	 * written again.
	 */
	public void registryEdit() throws PssInternalException {
		registryAdd();
	}
	
	
	public void registryLoad() throws PssInternalException {
		copy(false);
	}
	
	
	/**
	 * The monitor-ports value is compared case-insensitively. Static copies only the static port
	 * list, dynamic copies only the include and exclude lists, and any other value copies neither.
	 */
	private void copy(boolean installMode) throws PssInternalException {
		m_otherProtocolType.copy(getSetupProcess(), installMode);
		m_otherAppTierType.copy(getSetupProcess(), installMode);
		m_otherAppTierMonitorMethod.copy(getSetupProcess(), installMode);
		m_otherAppTierMonitorPorts.copy(getSetupProcess(), installMode);
		String method = getSetupProcess().getParameters().getParameterValue("other-monitor-ports", true); 
		if (method.equalsIgnoreCase(OtherMonitorPortsEnum.MONITOR_PORTS_STATIC.toString())) {
			m_otherAppTierPorts.copy(getSetupProcess(), installMode); 
		}
		if (method.equalsIgnoreCase(OtherMonitorPortsEnum.MONITOR_PORTS_DYNAMIC.toString())) {
			m_otherAppTierDynamicPortsInclude.copy(getSetupProcess(), installMode);
			m_otherAppTierDynamicPortsExclude.copy(getSetupProcess(), installMode);
		}
	}
	
	
	private String getInstanceRegistryPath() throws PssInternalException {
		SetupProcessTier processAppTier = (SetupProcessTier)getSetupProcess();
		String server = processAppTier.getInstanceServerName();
		String instance = processAppTier.getInstanceName();
		return "/registry/instances/other/" + server + "/" + instance;
	}
	
	
	/**
	 * Looks up the server by proxy and name, then that server's instance of the 'other'
	 * technology, and returns the server names of the instance's network-type installations. If
	 * either lookup returns null, the list comes back empty; two network installations on one
	 * server add its name twice.
	 */
	public LinkedList<String> getInstallationsForTcpInstance() throws PssInternalException {
		SetupProcessTier processAppTier = (SetupProcessTier)getSetupProcess();
		LinkedList<String> remoteServersList = new LinkedList<String>();
		
		String server = processAppTier.getInstanceServerName();
		String instance = processAppTier.getInstanceName();
		DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), server, true, false);
		if (dbServer == null) {
			return remoteServersList;
		}
		
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, RegisteredProductInsight.TECHNOLOGY_OTHER, instance, true, false);
		if (dbInstance == null) {
			return remoteServersList;
		}
		
		DbInstanceInstallations dbInstanceInstallations = dbInstance.getInstanceInstallations(true);
		dbInstanceInstallations = dbInstanceInstallations.filterByComponentType(RegisteredProductInsight.TYPE_NETWORK);
		for (DbInstanceInstallation dbInstanceInstallation : dbInstanceInstallations) {
			remoteServersList.add(dbInstanceInstallation.getInstallation().getServer().getName());
		}
		
		return remoteServersList;
	}

	/**
	 * The instance name serves as the app tier name; the process must be a SetupProcessTierOther,
	 * or the cast throws.
	 */
	@Override
	protected String getApptierName() throws PssInternalException {
		SetupProcessTierOther process = (SetupProcessTierOther)this.getSetupProcess();
		return process.getInstanceName();
	}

	/**
	 * For the Citrix protocol, stores CTX as the application-name parameter before returning its
	 * code; any other protocol returns null and leaves the parameters unchanged.
	 */
	@Override
	protected String getApplicationCode() throws PssInternalException {
		SetupProcessTierOther process = (SetupProcessTierOther)this.getSetupProcess();
		String protocolType = process.getParameters().getParameterValue("other-protocol-type", true);
		if (protocolType.equalsIgnoreCase(new OtherProtocolTypeCitrix().getCode())) {
			process.getParameters().setParameter("application-name", ApplicationCode.CTX);
			return ApplicationCode.CTX.getCode();
		}
		return null;
	}
}
