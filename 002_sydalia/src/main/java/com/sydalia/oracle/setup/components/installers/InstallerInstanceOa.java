/*
 * Installs, edits and deletes an OA instance in two ways. It mirrors four setup parameters into a
 * registry directory keyed by the instance server name and the instance name. It also records
 * database dependencies that link the configured Oracle instance, and each RAC instance, to the OA
 * DbInstance. The registry hooks copy the parameters in install mode on add and edit, and with
 * installMode false on load. The install, edit and delete hooks wrap the inherited steps with
 * adding or removing those dependencies. The casts require the setup process to be a
 * SetupProcessTier, and a SetupProcessTierOa for the dependency work.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOa;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInstanceOa extends InstallerInstance {

	/**
	 * Each field pairs a setup parameter name with a registry key under this instance's directory.
	 * These initializers run after super(setupProcess) returns, and that is when
	 * getInstanceRegistryPath reads the server name and instance name.
	 */
	private RegistryParameter	m_formMode = new RegistryParameter("oa-form-mode", getInstanceRegistryPath("oa_collection_mode"));
	private RegistryParameter	m_oracleServer = new RegistryParameter("collector-server-machine-name", getInstanceRegistryPath("interpoint_host"));
	private RegistryParameter	m_oracleInstance = new RegistryParameter("oracle-instance-name", getInstanceRegistryPath("interpoint_sid"));
	private RegistryParameter	m_realInstanceName = new RegistryParameter("oa-real-instance-name", getInstanceRegistryPath("oa_real_instance"));

	public InstallerInstanceOa(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected void registryAdd() throws PssInternalException {
		// An empty property name gives the instance directory itself, ending in a slash.
		String servicePath = getInstanceRegistryPath("");
		RegistryWrapper.createDir(servicePath, this.getSetupProcess());

		// The directory is created first, then copy(true) writes the four parameters in install
		// mode.
		copy(true);

		// The sync runs last, so the proxy with the setup process's proxy id receives the
		// directory after all four values have been written.
		QuickRegistryFileSync.syncFileToProxyByPath(servicePath, this.getSetupProcess().getProxy().getId(), false);
	}

	@Override
	public void registryLoad() throws PssInternalException {
		// Loads the same four parameters as add, with installMode false.
		copy(false);
	}

	private void copy(boolean installMode) throws PssInternalException {
		m_formMode.copy(this.getSetupProcess(), installMode);
		m_oracleInstance.copy(this.getSetupProcess(), installMode);
		m_oracleServer.copy(this.getSetupProcess(), installMode);
		m_realInstanceName.copy(this.getSetupProcess(), installMode);
	}

	@Override
	protected void registryEdit() throws PssInternalException {
		// Edit repeats add: it creates the directory again, rewrites all four values and syncs
		// again.
		registryAdd();
	}

	@Override
	protected void registryRemove() throws PssInternalException {
		// Removes the instance directory; unlike add, no proxy sync follows.
		String servicePath = getInstanceRegistryPath("");
		RegistryWrapper.delete(servicePath, this.getSetupProcess());
	}

	private String getInstanceRegistryPath(String propName) throws PssInternalException {
		SetupProcessTier setupProcess = (SetupProcessTier) this.getSetupProcess();

		// For example, server srv1, instance inst1 and propName interpoint_sid give
		// /registry/instances//oa/srv1/inst1/interpoint_sid, and the double slash comes from the
		// literal.
		return "/registry/instances//oa/" + setupProcess.getInstanceServerName() + "/" + setupProcess.getInstanceName() + "/" + propName;
	}

	@Override
	protected void doInstall() throws PssInternalException {
		super.doInstall();
		// Dependencies are added only after the inherited install has run.
		addRacDependency();
	}

	@Override
	protected void doEdit() throws PssInternalException {
		super.doEdit();
		// Removing every Oracle-technology dependency and then adding again from the current
		// parameters drops the links for servers or RAC entries no longer listed.
		removeRacDependency();
		addRacDependency();
	}

	@Override
	protected void doDelete() throws PssInternalException {
		// Dependencies are removed before the inherited delete runs.
		removeRacDependency();
		super.doDelete();
	}

	private void addRacDependency() throws PssInternalException {
		SetupProcessTierOa setupProcess = (SetupProcessTierOa) this.getSetupProcess();
		DbInstance oaInstance = setupProcess.getDbInstance();

		// First we add the actual instance
		String oracleInstanceName = setupProcess.getParameters().getParameterValue("oracle-instance-name", true);
		String oracleServerName = setupProcess.getParameters().getParameterValue("collector-server-machine-name", true);
		addRacDependency(oaInstance, oracleInstanceName, oracleServerName);

		// Now we add the RAC instances, if any
		ComplexParameter rac = (ComplexParameter) setupProcess.getParameters().getParameter("oa-rac-instances", true);
		// Each RAC sub-parameter supplies its server and name attributes; if the list is empty,
		// only the primary dependency is added.
		for (ComplexSubParameter subParam : rac.getSubParameters()) {
			oracleServerName = subParam.getAttribute("server").getValue();
			oracleInstanceName = subParam.getAttribute("name").getValue();
			addRacDependency(oaInstance, oracleInstanceName, oracleServerName);
		}
	}

	private void addRacDependency(DbInstance oaInstance, String oracleInstanceName, String oracleServerName) throws PssInternalException {
		DbProxy dbProxy = this.getSetupProcess().getProxy();
		// The server is found by proxy and name, then the Oracle instance by that server, the
		// Oracle technology and the instance name.
		DbServer oracleInstanceServer = DbServer.loadByProxyAndName(dbProxy, oracleServerName, false, true);
		DbInstance oracleInstance = DbInstance.loadByServerTechnologyAndName(oracleInstanceServer, RegisteredProductOracle.TECHNOLOGY_ORACLE, oracleInstanceName, false, true);
		// The Oracle instance is passed first and the OA instance second.
		DbInstanceDependency dbInstanceDependency = new DbInstanceDependency(oracleInstance, oaInstance, false);
		dbInstanceDependency.addOrUpdate();
	}

	private void removeRacDependency() throws PssInternalException {
		SetupProcessTierOa setupProcess = (SetupProcessTierOa) this.getSetupProcess();
		DbInstance oaInstance = setupProcess.getDbInstance();
		// Only dependencies whose major technology is Oracle are deleted; dependencies of any
		// other technology on the OA instance remain.
		for(DbInstanceDependency dbInstanceDependency : oaInstance.getDependentMajorInstances().filterByMajorTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE)) {
			dbInstanceDependency.delete();
		}
	}


}
