/*
 * Wires the OS authentication entries into a setup process and later applies the collected
 * credentials to an installed service. addCollectionEntries registers the six entries that collect
 * and validate the user, domain and encrypted password. handleOsAuthentication then reads those
 * same parameters and either deletes through the service manager or updates the service's start
 * account. The wrapped setup process is shared by every entry and by the worker, which casts it to
 * InterfaceSetupProcessWithOsAuthetication.
 */
package com.sydalia.infra.services.core.setup;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.services.core.ServicesManager;
import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.instance.InstanceUninstallErrorHandler;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;

public class SetupProcessWithOsAuthetication
{
	private SetupProcess m_process;

	public SetupProcessWithOsAuthetication(SetupProcess setupProcess) throws PssInternalException
	{
		m_process = setupProcess;
	}

	public void addCollectionEntries(CollectionEntries entries) throws PssInternalException
	{
		// The "os-required" entry comes first, and each field's detect entry is added before its
		// validate entry.
		entries.addEntry(new EntryOsRequired(m_process));
		entries.addEntry(new EntryOsDomain(m_process));
		entries.addEntry(new EntryOsDomainValidate(m_process));
		entries.addEntry(new EntryOsPassword(m_process));
		entries.addEntry(new EntryOsUser(m_process));
		entries.addEntry(new EntryOsUserValidate(m_process));
	}
	
	public void handleOsAuthentication(ComponentInstallation componentInstallation, String overrideServiceName, boolean addUnderscoreForSuffix) throws PssInternalException
	{
		if (!SetupRegistrySettings.getInstance().getSettingBoolean("handle-services-authentication"))
			return;	// Services authentication handling is disabled by setting
		
		try
		{
			handleOsAuthenticationWorker(componentInstallation, overrideServiceName, addUnderscoreForSuffix);
		}
		catch (PssInternalException e)
		{
			// Only PssInternalException is routed here; when handleError returns false the
			// original exception is rethrown unchanged.
			InstanceUninstallErrorHandler uninstallErrorHandler = new InstanceUninstallErrorHandler(m_process);
			if (uninstallErrorHandler.handleError(e))
				return; // The uninstall error handler accepted the error, so it is ignored.
			throw e;
		}
	}
	
	private void handleOsAuthenticationWorker(ComponentInstallation componentInstallation, String overrideServiceName, boolean addUnderscoreForSuffix) throws PssInternalException
	{
		InterfaceSetupProcessWithOsAuthetication osAuthenticationSetupProcess = (InterfaceSetupProcessWithOsAuthetication) m_process;

        DbServer dbServer = componentInstallation.getServer();
		
		String servicesSuffix = getServicesSuffix(dbServer, addUnderscoreForSuffix);
		// The service name is the override when it is not null, otherwise the collector service
		// name, followed by the suffix; for example "Svc" with installation name "A" gives "Svc_A"
		// with underscore, "SvcA" without, and just "Svc" when there is no installation name.
		String serviceName = overrideServiceName;
		if (serviceName == null)
			serviceName = osAuthenticationSetupProcess.getCollectorServiceName();
		ServicesManager servicesManager = new ServicesManager(dbServer, serviceName + servicesSuffix);
		
		// Uninstall mode always deletes, even when authentication is required and credentials were
		// collected.
		if (!osAuthenticationSetupProcess.isOsAuthenticationRequired(false) || componentInstallation.getMode().equals(FactorySetupMode.UNINSTALL))
			servicesManager.delete();
		else
		{
			// The start name defaults to "localsystem" with null credentials; when authentication
			// is required it becomes "user" and the user, domain and encrypted password parameters
			// are read and passed to update.
			String startName = "localsystem";
			String user = null;
			String encryptedPassword = null;
			String domain = null;
			
			if (osAuthenticationSetupProcess.isOsAuthenticationRequired(false))
			{
				startName = "user";
				user = m_process.getParameters().getParameterValue("os-user", true);
				domain = m_process.getParameters().getParameterValue("os-domain", true);
				encryptedPassword = m_process.getParameters().getParameterValue("os-encrypted-password", true);
			}
			
			servicesManager.update(startName, user, encryptedPassword, domain);
		}
	}

	private String getServicesSuffix(DbServer dbServer, boolean addUnderscoreForSuffix) throws PssInternalException
	{
		// The suffix comes from the installation name in this server's setup file: null yields "",
		// otherwise the name is returned with or without a leading underscore.
		SetupFile setupFile = new SetupFile(dbServer);
		String suffix = setupFile.getInstallationName();
		if (suffix == null)
			return "";
		
		if (addUnderscoreForSuffix)
			return "_" + suffix;
		
		return suffix;
	}
}
