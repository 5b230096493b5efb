/*
 * Gathers the component installations of a setup run into one ordered list without duplicates and
 * works on them together. Adding a component normally also adds the ba component of its server, so
 * product components on monitored servers bring that infrastructure piece along. prepare fixes
 * each component's mode and, in install runs, rejects components set to uninstall.
 * collectInstallers and getTransferFiles merge each component's sets in list order, and
 * cleanPackages cleans each distinct server once.
 */
package com.sydalia.infra.setup.core.components;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.ServerCleaner;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;

public class ComponentsInstallations
{
	private LinkedList<ComponentInstallation> m_components = new LinkedList<ComponentInstallation>();

	/**
	 * Each installation recorded for the server becomes a component with ba added. Rows whose type
	 * is not registered are traced and skipped, so they do not fail the whole server.
	 */
	public void addServerComponents(DbServer _dbServer, boolean _monitoredOnly) throws PssInternalException
	{
		for (DbInstallation dbInstallation : _dbServer.getInstallations(_monitoredOnly)) {
			ComponentInstallationType type = RegisteredProducts.getInstance().getTypes().getType(dbInstallation);
			if (type == null) {
				SetupLogger.trace(new StringBuffer().append("cannot get type object for installation ").append(dbInstallation).append(". ignoring and continue").toString());
				continue;
			}
			ComponentInstallation componentInstallation = new ComponentInstallation(type, _dbServer);
			this.addComponentInstallation(componentInstallation);
		}
	}

	public void addComponentInstallation(ComponentInstallation _componentInstallation) throws PssInternalException
	{
		this.addComponentInstallation(_componentInstallation, true);
	}
	
	/**
	 * Duplicates are found through contains, which calls equals(Object) and so the runtime class's
	 * equals(Component): type and server for plain components, the full string for per-instance
	 * ones. The first copy added stays.
	 */
	public void addComponentInstallation(ComponentInstallation _componentInstallation, boolean _addBa) throws PssInternalException
	{
		if (_componentInstallation == null) {
			return;
		}

		if (this.m_components.contains(_componentInstallation)) {
			return;
		}

		this.m_components.add(_componentInstallation);

		if (_addBa) {
			this.addBaComponent(_componentInstallation);
		}
	}

	/**
	 * optionally adds the ba component to the installation.
	 * note that the ba is not added for infrastructure components, for components on unmonitored servers, or when focal is installed on the server.
	 */
	private void addBaComponent(ComponentInstallation _componentInstallation) throws PssInternalException
	{
		if (_componentInstallation.getComponentInstallationType().getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE)) {
			// infrastructure component
			return;
		}
		if (!_componentInstallation.getServer().getMonitored()) {
			// unmonitored
			return;
		}
		
		ComponentInstallation baComponent = new ComponentInstallation(RegisteredProductInfrastructure.TYPE_BA, _componentInstallation.getServer());
		if (RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(_componentInstallation.getServer(), false)) {
			// focal installed
			return;
		}
		// This ba shares type and server with any earlier ba on the server, so it is dropped as a
		// duplicate. Its own ba pass ends at the contains check rather than looping.
		this.addComponentInstallation(baComponent);
	}

	public void addComponentsInstallations(ComponentsInstallations _componentsInstallations) throws PssInternalException
	{
		if (_componentsInstallations == null) {
			return;
		}
		
		this.addComponentsInstallations(_componentsInstallations, true);
	}
	
	/**
	 * Unlike the one-argument overload, this one does not accept null.
	 */
	public void addComponentsInstallations(ComponentsInstallations _componentsInstallations, boolean _addBa) throws PssInternalException
	{
		LinkedList<ComponentInstallation> list = _componentsInstallations.m_components;
		for (ComponentInstallation componentInstallation : list) {
			this.addComponentInstallation(componentInstallation, _addBa);
		}
	}

	/**
	 * Each component is prepared and checked right away, so the first rejected component stops the
	 * loop, and the components before it have already been given modes.
	 */
	public void prepare(SetupProcess _setupProcess) throws PssInternalException
	{
		for (ComponentInstallation componentInstallation : this.m_components) {
			componentInstallation.prepare(_setupProcess);
			this.verifyComponentMode(_setupProcess, componentInstallation);
		}
	}

	/**
	 * Only install runs are checked. In those runs a component whose mode is uninstall, such as
	 * one preset through setMode, makes the whole setup fail.
	 */
	private void verifyComponentMode(SetupProcess _setupProcess, ComponentInstallation _componentInstallation) throws PssInternalException
	{
		if (!(_setupProcess.getMode() instanceof SetupModeInstall)) {
			// not install mode
			return;
		}

		if (_componentInstallation.getMode() instanceof SetupModeUninstall) {
			throw new InfraException(null, new StringBuffer().append("Setup install mode is being used uninstall components. Use edit or uninstall mode to remove components. Component is ").append(_componentInstallation.toString()).toString());
		}
	}

	public Installers collectInstallers(SetupProcess _parent) throws PssInternalException
	{
		Installers installers = new Installers();
		for (ComponentInstallation componentInstallation : this.m_components) {
			installers.addInstallers(componentInstallation.getInstallers(_parent));
		}
		return installers;
	}

    public TransferredFiles getTransferFiles(SetupProcess _parentProcess) throws PssInternalException
    {
        TransferredFiles files = new TransferredFiles();
        for (ComponentInstallation componentInstallation : this.m_components) {
            TransferredFiles componentFiles = componentInstallation.getTransferredFiles(_parentProcess);
            files.addFiles(componentFiles);
        }
        return files;
    }

    /**
     * The HashSet keeps one entry per server by DbServer equality, so a server with many
     * components is cleaned once.
     */
    public void cleanPackages(SetupProcess _setupProcess) throws PssInternalException
    {
    	HashSet<DbServer> servers = new HashSet<DbServer>();
		for (ComponentInstallation componentInstallation : this.m_components) {
			servers.add(componentInstallation.getServer());
		}

		this.cleanPackages(_setupProcess, servers);
    }

	private void cleanPackages(SetupProcess _setupProcess, HashSet<DbServer> _servers) throws PssInternalException
	{
		for (DbServer dbServer : _servers) {
			new ServerCleaner(_setupProcess, dbServer).clean();
		}
	}

	/**
	 * Lines are sorted by their text so the trace does not depend on insertion order.
	 */
	public void dumpToLog() throws PssInternalException
	{
		LinkedList<String> list = new LinkedList<String>();

		for (ComponentInstallation componentInstallation : this.m_components) {
			list.add(componentInstallation.toString());
		}
		Collections.sort(list);

		String toPrint = "components are:\n";
		for (String str : list) {
			 toPrint = new StringBuffer().append(toPrint).append(str).append("\n").toString();
		}

		SetupLogger.trace(toPrint);
	}

	/**
	 * The loop calls equals(ComponentInstallation), which compares type and server only. A
	 * per-instance argument therefore matches any stored component of that type on that server,
	 * whatever its instance.
	 */
	public ComponentInstallation getComponentInstallation(ComponentInstallation _other)
	{
		for (ComponentInstallation componentInstallation : m_components) {
			if (componentInstallation.equals(_other)) {
				return componentInstallation;
			}
		}
		
		return null;
	}

	/**
	 * Returns the first component of that type in list order, on whichever server it sits.
	 */
	public ComponentInstallation getComponentInstallation(ComponentInstallationType _other)
	{
		for (ComponentInstallation componentInstallation : m_components) {
			if (componentInstallation.getComponentInstallationType().equals(_other)) {
				return componentInstallation;
			}
		}
		
		return null;
	}

	/**
	 * This is the live list, so adding through it skips the duplicate and ba checks.
	 */
	public LinkedList<ComponentInstallation> getList()
	{
		return this.m_components;
	}
	
	public String toString()
	{
		EnhancedList<ComponentInstallation> list = new EnhancedList<ComponentInstallation>(m_components);
		return list.toNiceString("\n");
	}
}
