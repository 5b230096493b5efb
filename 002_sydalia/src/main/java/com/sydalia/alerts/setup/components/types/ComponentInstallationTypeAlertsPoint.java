/*
 * Sets up the alerts point component, which is installed per database server. registryAdd gives
 * each server its own registry directory filled from one shared default file, and registryRemove
 * does nothing. A server is accepted only if it supports the standard JRE agent, and the
 * agent-control installer depends on which kind of setup process is running.
 */
package com.sydalia.alerts.setup.components.types;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.alerts.setup.components.files.PackagesSpecifierAlertsPoint;
import com.sydalia.alerts.setup.components.installers.InstallerAlertsPoint;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.installers.predefined.AgentControlFramework;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;

public class ComponentInstallationTypeAlertsPoint extends ComponentInstallationType
{

	public ComponentInstallationTypeAlertsPoint()
	{
		super(RegisteredProductAlertsPoint.PRODUCT_CODE, RegisteredProductAlertsPoint.INSTALLATION_POINT);
	}

	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException
	{
		// The server name is part of the path, so each server gets a separate directory. Example:
		// a server named db01 gives /registry/products/alerts/pulsepoint/db01.
		String strRegistryPath = "/registry/products/alerts/pulsepoint/" + server.getName();

		RegistryWrapper.createDir(strRegistryPath, process);

		// Every server's directory gets the same defaults from alerts/pulsepoint.xml.
		RegistryDefaultFile unvPulseEssentials = new RegistryDefaultFile("alerts" +
				File.separator + "pulsepoint.xml");
		unvPulseEssentials.setToRegistry(strRegistryPath, process.getProxy());
	}

	public void registryRemove(SetupProcess process, DbServer server)
									throws PssInternalException
	{
		// Do nothing
	}
	
	/**
	 * Validity depends only on JreFiles.isStandardJreAgentSupported, called with false as its
	 * second argument.
	 */
	public boolean isServerValid(DbServer server) throws PssInternalException
	{
		return JreFiles.isStandardJreAgentSupported(server, false);
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation component) throws PssInternalException
	{
		Installers installers = new Installers();
		
		// The point installer always comes first, followed by exactly one agent-control installer.
		installers.addInstaller(new InstallerAlertsPoint(process, component));
		
		// A SetupProcessFramework process gets AgentControlFramework; any other process type gets
		// AgentControl.
		if (process instanceof SetupProcessFramework)
			installers.addInstaller(new AgentControlFramework(process, component));
		else
			installers.addInstaller(new AgentControl(process, component));
		
		return installers;
	}

	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{		
		return new PackagesSpecifierAlertsPoint();
	}

}
