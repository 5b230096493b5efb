/*
 * Sets up the alerts focal component during installation. registryAdd loads default registry
 * content through the process's proxy for the pf connection pool and for four plugin directories,
 * then stores the chosen database server's name and syncs that one value to the proxy.
 * getInstallers and getFilesHandler supply the installers and package specifier for this component
 * type, and registryRemove leaves the registry unchanged.
 */
package com.sydalia.alerts.setup.components.types;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.files.PackagesSpecifierAlertsFocal;
import com.sydalia.alerts.setup.components.installers.InstallerAlertsAttach;
import com.sydalia.alerts.setup.components.installers.InstallerAlertsFocal;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControlFramework;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;

public class ComponentInstallationTypeAlertsFocal extends ComponentInstallationTypeFocal
{

	public ComponentInstallationTypeAlertsFocal()
	{
		super(RegisteredProductAlertsFocal.PRODUCT_CODE);
	}

	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException
	{
		// ==============================================================
		// IMPORTANT: Setting the PF Database 
		// ==============================================================
		
		// Use the alerts/pf.xml file as default
		RegistryDefaultFile pfRegistryDefault = new RegistryDefaultFile("alerts" + File.separator + "pf.xml");
		// The pf pool defaults come from alerts/pf.xml and are written under the jdbc pools path
		// rather than under the alerts product tree.
		pfRegistryDefault.setToRegistry("registry/connection-pools/jdbc/pools/pf", process.getProxy());

		// Each call creates /registry/products/alerts/<plugin> and fills it from
		// alerts/<plugin>.xml, so the four plugins get separate directories.
		handleRegistryDefault("pulsefocal",	process); 
		handleRegistryDefault("mom",		process);
		handleRegistryDefault("snmp",		process);
		handleRegistryDefault("mail",		process);
			
		// Set the PF server
		String strRegistryPath = "/registry/products/alerts/pulsefocal/server";
		// The value is written locally first and then pushed to the proxy's registry file by path;
		// without the sync call the proxy would not get the new server name.
		RegistryWrapper.setValue(strRegistryPath, server.getName(), process);
		QuickRegistryFileSync.syncFileToProxyByPath(strRegistryPath, process.getProxy().getId(), false);
	}

	/**
	 * Creates the directory before loading defaults into it, so setToRegistry always targets an
	 * existing path. Example: "mom" gives directory /registry/products/alerts/mom and source file
	 * alerts/mom.xml.
	 */
	private void handleRegistryDefault(String strPlugin, SetupProcess process) throws PssInternalException 
	{
		String strRegistryPath = "/registry/products/alerts/" + strPlugin;      
		RegistryWrapper.createDir(strRegistryPath, process);
		RegistryDefaultFile focalRegistryDefault = new RegistryDefaultFile("alerts" +  "/" + strPlugin + ".xml");
		focalRegistryDefault.setToRegistry(strRegistryPath, process.getProxy());
	}

	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException 
	{
		
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation component) throws PssInternalException
	{
		// The four installers are added in this order into a fresh Installers on every call;
		// nothing is cached between calls.
		Installers installers = new Installers();
	
		installers.addInstaller(new InstallerAlertsFocal(process, component));
		installers.addInstaller(new InstallerAlertsAttach(process, component));
		installers.addInstaller(new InstallerFocalInformer(process, component));
		installers.addInstaller(new AgentControlFramework(process, component));
		
		return installers;
	}
	
	/**
	 * Returns a new specifier on each call.
	 */
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierAlertsFocal();
	}

}
