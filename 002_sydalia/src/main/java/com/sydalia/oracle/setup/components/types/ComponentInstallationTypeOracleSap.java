/*
 * Connects the Oracle product's SAP interpoint component to the registry by binding six
 * setup-process settings (system name, user, application server, system number, client id and an
 * encrypted password) to keys under the current Oracle instance's interpoints/SAP branch. Load and
 * add each rebuild these bindings from the instance path and then copy every one of them. Add also
 * syncs the instance registry file to the process's proxy, and remove deletes the whole branch.
 * One SAP installer is supplied, and every server is accepted.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeInterpoint;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.installers.InstallerOracleSap;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeOracleSap extends ComponentInstallationTypeInterpoint
{
	/**
	 * The registry bindings stay null until initRegistryParameters runs, so every method that
	 * reads them must call it first.
	 */
	private RegistryParameter m_sapSystem;
	private RegistryParameter m_sapUser;
	private RegistryParameter m_sapApplicationServer;
	private RegistryParameter m_sapSystemNumber;
	private RegistryParameter m_sapClientId;
	private RegistryParameterEncrypted m_sapPassword;

	public ComponentInstallationTypeOracleSap()
	{
		super(RegisteredProductOracle.PRODUCT_CODE, RegisteredProductOracle.INSTALLATION_SAP);
	}

	/**
	 * Rebuilt on each load or add, so the keys always follow the current instance path; the prefix
	 * is joined to "interpoints/SAP/..." with no separator, so it must already end with one.
	 */
	private void initRegistryParameters(SetupProcess setupProcess) throws PssInternalException
	{
		// The cast means callers must pass a SetupProcessTierWithCollector, or a
		// ClassCastException is thrown.
		SetupProcessTierWithCollector process = (SetupProcessTierWithCollector) setupProcess;
		
		String prefix = getInstanceRegistryPath(process);
		m_sapSystem = new RegistryParameter("oracle-sap-system-name", prefix + "interpoints/SAP/pss_sap_instance_name");				
		m_sapUser = new RegistryParameter("oracle-sap-user", prefix + "interpoints/SAP/pss_sap_user");

		m_sapApplicationServer = new RegistryParameter("oracle-sap-default-application-server", prefix + "interpoints/SAP/pss_sap_server");
		m_sapSystemNumber = new RegistryParameter("oracle-sap-system-number", prefix + "interpoints/SAP/pss_sap_service");
		m_sapClientId = new RegistryParameter("oracle-sap-client-id", prefix + "interpoints/SAP/pss_sap_client");
		m_sapPassword = new RegistryParameterEncrypted("oracle-sap-encrypted-password", prefix + "interpoints/SAP/pss_sap_password", false);
	}
	
	/**
	 * installMode is false for load and true for add; the parameter classes decide what copying
	 * means in each mode, and only the password needs LoadPasswords.
	 */
	private void copy(boolean installMode, SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
	{
		m_sapSystem.copy(process, installMode);
		m_sapApplicationServer.copy(process, installMode);
		m_sapSystemNumber.copy(process, installMode);
		m_sapUser.copy(process, installMode);
		m_sapPassword.copy(process, installMode, loadPasswords);
		m_sapClientId.copy(process, installMode);
	}
	
	private String getInstanceRegistryPath(SetupProcess process) throws PssInternalException
	{
		return RegisteredProductOracle.getRegistryInstance(process);
	}
	
	public void registryLoad(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
	{
		initRegistryParameters(process);
		// Runs the shared copy with installMode false, so load and add differ only in this flag.
		copy(false, process, loadPasswords);
	}
	

	
	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException
	{
		String path = getInstanceRegistryPath(process);
		initRegistryParameters(process);
		// Add passes null for LoadPasswords, so the encrypted password copy must work without one
		// in install mode.
		copy(true, process, null);
		// Pushes the instance's registry file to the proxy right away, so the newly written SAP
		// keys reach that proxy.
		QuickRegistryFileSync.syncFileToProxyByPath(path, process.getProxy().getId(), false);
	}

	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException
	{
		// Deletes the whole interpoints/SAP subtree by path without building the bindings, so
		// remove also works when load or add never ran.
		RegistryWrapper.delete(getInstanceRegistryPath(process) + "interpoints/SAP", process);
	}

	public boolean isServerValid(DbServer server) throws PssInternalException
	{
		return true;
	}

	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{
		Installers installers = new Installers();
		installers.addInstaller(new InstallerOracleSap(process, installation));
		
		return installers;
	}

	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		// No packages specifier is supplied for this installation type.
		return null;
	}
}
