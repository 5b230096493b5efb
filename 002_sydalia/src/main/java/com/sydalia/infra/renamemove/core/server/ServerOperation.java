/*
 * Reruns the setup processes of one server, found by proxy alias and server name. invoke stops the
 * server's agents and collects one set of processes from the server's installations and instances.
 * It then loads and adjusts each process's parameters, sorts the set and reruns each process.
 * Finally it refreshes the cache, syncs the proxy and sends an informer event. Subclasses supply
 * the setup mode, the event name and extra informer parameters, and may override hooks to skip
 * installations, add processes or change parameters.
 */
package com.sydalia.infra.renamemove.core.server;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.renamemove.RenameMoveLogger;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.process.FactorySetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.sync.SyncProxy;

public abstract class ServerOperation
{
	// params
	private String m_proxyAlias;
	private String m_serverName;
	private int m_userId;
	/**
	 * Filled by getProxy on its first call and reused after that, both by the server lookups and
	 * by syncAndinform.
	 */
	private DbProxy m_proxy;

	public ServerOperation(String proxyAlias, String serverName, int userId)
	{
		m_proxyAlias = proxyAlias;
		m_serverName = serverName;
		m_userId = userId;
	}

	public void invoke() throws PssInternalException
	{
		// Agents are stopped before any process is collected, so if this step throws, no process
		// is collected or rerun.
		stopAgents();
		SetupProcesses processes = collectServerProcesses();
		updateProcesses(processes);
		// The same set goes through both steps, so the parameters loaded and changed in
		// updateProcesses are the ones each rerun uses.
		rerunProcesses(processes);
		// update cache
		CacheUpdate.updateMainStandard();
		syncAndinform(getInformerEvent());
	}

	protected abstract String getInformerEvent() throws PssInternalException;

	protected void stopAgents() throws PssInternalException
	{
		// stop agent
		DbServer server = DbServer.loadByProxyAndName(getProxy(), m_serverName, false, true);
		Agents agents = Agents.loadByServer(server, true);
		agents.setIgnoreControlErrors(true);
		agents.stopAndWaitForStatusGuiWrapper(null, 30000); // 30 sec wait
	}

	private void updateProcesses(SetupProcesses processes) throws PssInternalException
	{
		for (SetupProcess process : processes.getProcesses())
		{
			// Tracing before and after shows what loading and updating changed for each process.
			SetupLogger.trace("parameters before update:\n" + process.getParameters());
			loadProcessParameters(process);
			updateProcessParameters(process);
			SetupLogger.trace("parameters after update:\n" + process.getParameters());
		}
	}

	protected void loadProcessParameters(SetupProcess process)
		throws PssInternalException
	{
		RenameMoveLogger.getLogger().fine("load parameters for " + process.getParameters());
		process.loadParameters(LoadPasswords.FULL, true);
	}

	/** update parameters in a process before it is being rerun */
	protected void updateProcessParameters(SetupProcess process)
		throws PssInternalException
	{
		Parameters parameters = process.getParameters();
		// mark process as still active
		parameters.setParameter("component-still-active", true);
		// This replaces the EDIT mode that addProcess set when the process was produced, so the
		// rerun uses INSTALL. A subclass that overrides this without calling super leaves that
		// replacement out.
		parameters.setParameter("setup-mode", FactorySetupMode.INSTALL);
	}

	private void rerunProcesses(SetupProcesses processes) throws PssInternalException
	{
		// sort processes
		processes.sort();
		for (SetupProcess process : processes.getProcesses())
		{
			setParameters(process);
			// If a run throws, the loop ends there and the processes after it in sorted order are
			// not run.
			SetupProcess.produceAndRunWithVerify(
				process.getParameters(), null, m_userId, true);
		}
	}

	/** update parameters in a process before it is run */
	protected void setParameters(SetupProcess process) throws PssInternalException
	{
		process.getParameters().setParameter("setup-mode-override-components",
			FactorySetupMode.INSTALL);
	}

	protected DbProxy getProxy() throws PssInternalException
	{
		if (m_proxy == null)
		{
			m_proxy = DbProxy.loadByAlias(m_proxyAlias, true);
		}
		return m_proxy;
	}

	protected String getProxyAlias()
	{
		return m_proxyAlias;
	}

	/** collect processes of all installations on the server that are not
	 * ignored AND all I3 instances on this server */
	private SetupProcesses collectServerProcesses() throws PssInternalException
	{
		SetupProcesses processes = new SetupProcesses();
		// The server is loaded again here with the same proxy, name and flags as in stopAgents.
		DbServer server = DbServer.loadByProxyAndName(getProxy(), m_serverName, false, true);
		for (DbInstallation installation : server.getInstallations(true)) {
			// Hook for subclasses: the base version returns false, so every installation of the
			// server is considered.
			if (ignoreServerProcesses(installation)) {
				continue;
			}
			addProcesses(processes, installation);
		}
		// This runs after the installation loop, so the hook sees the processes already added and
		// adds into the same set. Its return value is not used here.
		collectServerProcesses(server, processes);

		return processes;
	}

	/** collect more per server processes.
	 * Called from collectServerProcesses. Allows a subclass to modify
	 * or extend the set of processes. */
	protected SetupProcesses collectServerProcesses(DbServer server, SetupProcesses processes)
		throws PssInternalException
	{
		for (DbInstance instance : server.getInstances(true)) {
			addProcesses(processes, instance);
		}
		return processes;
	}

	/** add all processes for a given i3 instance */
	protected void addProcesses(SetupProcesses processes, DbInstance instance)
		throws PssInternalException
	{
		SetupProcessTier process = SetupProcessTier.produce(
			instance, m_userId, getSetupMode());
		if (process == null) {
			return; // no process for this instance
		}
		addProcess(processes, process.getParameters());
	}

	/** add the process for a given infra non-i3 installation */
	protected void addProcesses(SetupProcesses processes, DbInstallation installation)
		throws PssInternalException
	{
		// skip infra
		if (installation.getProduct().getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE)) {
			return;
		}

		// add processes for infra-non-i3 installations
		Parameters processParameters = new Parameters();
		// The cases are checked in this order. A framework installation adds one process, and so
		// does a FOCAL installation, each built from fresh parameters. Any other installation adds
		// one process per instance that has one. For example, a FOCAL installation whose product
		// code is abc yields setup-process focal-abc.
		if (SetupProcessFramework.isFrameworkInstallation(installation)) // framework installation
		{
			// framework
			processParameters.setParameter("setup-process", "framework");
			processParameters.setParameter("detected-proxy-id", getProxy().getId());
			addProcess(processes, processParameters);
		}
		else if (installation.getType().getInstallationCode().equals(InstallationCode.FOCAL))
		{
			// focal
			processParameters.setParameter("setup-process", "focal-" +
				installation.getProduct().getProductCode().getCode());
			processParameters.setParameter("detected-proxy-id", getProxy().getId());
			processParameters.setParameter("focal-server-machine-name", installation.getServer().getName());
			addProcess(processes, processParameters);
		}
		else {
			// create processes for infra-in-i3 installations
			for (DbInstance instance : installation.getInstallationInstances(true).getInstances())
			{
				SetupProcessTier process = SetupProcessTier.produce(
					instance, m_userId, getSetupMode());
				if (process == null) {
					continue; // no process for this instance
				}
				addProcess(processes, process.getParameters());
			}
		}
	}

	/** add a single process */
	protected void addProcess(SetupProcesses processes, Parameters processParameters)
		throws PssInternalException
	{
		RenameMoveLogger.getLogger().fine("adding process for parameters" + processParameters);

		// Every added process gets these two parameters, whatever path produced it.
		processParameters.setParameter("allow-umonitored-handling", true);
		processParameters.setParameter("setup-mode", FactorySetupMode.EDIT);
		SetupProcess process = new FactorySetupProcess().produce(processParameters, null);
		// Collection can reach an instance twice, once through an installation and once through
		// the server's instance list. Each process is therefore added through
		// addSetupProcessIfNotRegistered and not through a plain add.
		processes.addSetupProcessIfNotRegistered(process);

	}

	/** return the setup mode to use for a managed process */
	protected abstract SetupMode getSetupMode() throws PssInternalException;

	protected void syncAndinform(String event) throws PssInternalException
	{
		SyncProxy.syncToProxy(getProxy().getId(), true, false, false, false, true);
		InformerParameters parameters = new InformerParameters(
			RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
			RegisteredProductInfrastructure.INSTALLATION_BA.getCode(),
			null, getProxy().getId(), event);
		parameters.addFreeParameter("updated-server", m_serverName);
		// The hook runs after updated-server is set, so a subclass can add further free parameters
		// to the same request.
		updateInformerParameters(parameters);
		InformerRequestor request = new InformerRequestor();
		request.addRequest(parameters);
		request.send();
	}

	/** update the parameters sent to the informer */
	protected abstract void updateInformerParameters(InformerParameters parameters)
		throws PssInternalException;

	/** return true if server processes should be ignored for
	 * a given installation */
	protected boolean ignoreServerProcesses(DbInstallation dbInstallation)
		throws PssInternalException
	{
		// Default keeps every installation; a subclass returns true to leave an installation's
		// processes out of collection.
		return false;
	}
}
