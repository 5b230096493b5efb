/*
 * Base installer for a Siebel instance set up on a tier process. It stores the instance's settings
 * under a per-server registry directory and links the Siebel database instance to the focal
 * database instance. The constructor fills a list of registry parameters once. copy walks that
 * list to write the values into the registry in install mode or read them back in load mode, and
 * only the encrypted password entry also gets the LoadPasswords object. Install, edit and delete
 * wrap the inherited steps with adding or removing that dependency, and subclasses supply the
 * focal instance through getDatabaseInstance.
 */
package com.sydalia.siebel.setup.components.installers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;

import java.util.LinkedList;

public abstract class InstallerInstanceSiebel extends InstallerInstance{

	// Registry Section
	private LinkedList<RegistryParameter> m_registryParameters = new LinkedList<RegistryParameter>();
	

	public InstallerInstanceSiebel(SetupProcess f_setupProcess) throws PssInternalException{	
		super(f_setupProcess);
		// The list is built after super has returned, since every path is computed from
		// getSetupProcess(); the field initializer has already created the empty list by this
		// point.
		setRegistryParameters();
	}
	
	/**
	 * @return Getting the focal DB instance
	 * @throws PssInternalException
	 */
	protected abstract DbInstance getDatabaseInstance() throws PssInternalException;


	protected void addInstancesDependency() throws PssInternalException {
		handleDependency(true);
	}
	
	protected void removeInstancesDependency() throws PssInternalException {
		handleDependency(false);
	}
	
	private void handleDependency(boolean addOrUpdate) throws PssInternalException {
		// The cast requires the setup process to be a SetupProcessTierSiebel and throws
		// ClassCastException otherwise; the dependency pairs the subclass's focal database
		// instance with the Siebel instance held by the process.
		SetupProcessTierSiebel process = (SetupProcessTierSiebel)getSetupProcess();
		DbInstance siebelInstance = process.getDbInstance();
		DbInstance databaseInstance = getDatabaseInstance();
		DbInstanceDependency dbInstanceDependency = new DbInstanceDependency(databaseInstance, siebelInstance, false);	
		if (addOrUpdate)
			dbInstanceDependency.addOrUpdate();
		else
			dbInstanceDependency.delete();
	}
	
	protected void doInstall() throws PssInternalException{
		super.doInstall();
		addInstancesDependency();
	}
	
	protected void doEdit() throws PssInternalException{		
		// Edit runs the inherited edit, then deletes and re-adds the dependency, with both built
		// from the instances current at that moment.
		super.doEdit();
		removeInstancesDependency();
		addInstancesDependency();
	}
	
	protected void doDelete() throws PssInternalException{
		// The dependency is removed before the inherited delete runs, the reverse of the order
		// used by doInstall.
		removeInstancesDependency();
		super.doDelete();
	}
	
	/**
	 * Setting all parameters we need to save in the registry.
	 * @throws PssInternalException
	 */
	private void setRegistryParameters() throws PssInternalException{
		// Each entry pairs a setup-process parameter name with a leaf under this instance's
		// directory; note that the literal key "instance-name" maps to the leaf
		// "siebel-enterprise-name".
		addRegistryParameter(new RegistryParameter(SetupProcessTierSiebel.PARAMETER_SIEBEL_PATH,getInstanceRegistryPath("path")));
		addRegistryParameter(new RegistryParameter("instance-name",getInstanceRegistryPath("siebel-enterprise-name")));
		addRegistryParameter(new RegistryParameter(SetupProcessTierSiebel.PARAMETER_SIEBEL_USER,getInstanceRegistryPath("user")));
		// Only the password is a RegistryParameterEncrypted, so it is the one entry that copy
		// hands the LoadPasswords object to.
		addRegistryParameter(new RegistryParameterEncrypted(SetupProcessTierSiebel.PARAMETER_SIEBEL_ENCRYPTED_PASSWORD,getInstanceRegistryPath("password"),true));
		addRegistryParameter(new RegistryParameter(SetupProcessTierSiebel.PARAMETER_SIEBEL_GATEWAY_SERVER,getInstanceRegistryPath("gateway-server")));
		addRegistryParameter(new RegistryParameter(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME,getInstanceRegistryPath("database")));
	}
	
	protected void addRegistryParameter(RegistryParameter registryParameter)
	{
		m_registryParameters.add(registryParameter);
	}

	/**
	 * get the path of registry by property name
	 * @param propertyName name of the property
	 * @return the path of the parameter
	 * @throws PssInternalException
	 */
	protected String getInstanceRegistryPath(String propertyName)
			throws PssInternalException {
		// Example: with server name "srv1" and property "user" this returns
		// "/registry/instances/siebel/srv1/user"; an empty property yields the instance directory,
		// ending in a slash.
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		return new StringBuffer().append("/registry/instances/siebel/")
				.append(process.getInstanceServerName()).append("/").append(propertyName).toString();

	}

	/**
	 * implementation of methods of installer
	 */
	protected void registryAdd() throws PssInternalException {
		// Creates the instance directory, writes every parameter in install mode with no
		// LoadPasswords, then syncs that directory to the proxy of the setup process.
		String path = getInstanceRegistryPath("");
		RegistryWrapper.createDir(path, getSetupProcess());
		copy(true, null);
		QuickRegistryFileSync.syncFileToProxyByPath(path, getSetupProcess()
				.getProxy().getId(), false);
	}

	/**
	 * the function run over all parameters copy them to the registry, or from it to the component
	 * @param installMode - should save parameters to the registry or not
	 * @param loadPasswords
	 * @throws PssInternalException
	 */
	private void copy(boolean installMode, LoadPasswords loadPasswords)
	throws PssInternalException {
		for (RegistryParameter parameter : m_registryParameters) {
			if (parameter instanceof RegistryParameterEncrypted) {
				RegistryParameterEncrypted parameterEncrypted = (RegistryParameterEncrypted) parameter;
				parameterEncrypted.copy(this.getSetupProcess(), installMode,
						loadPasswords);
			} else
				parameter.copy(this.getSetupProcess(), installMode);
		}
	}

	protected void registryEdit() throws PssInternalException {
		// Edit repeats the whole add sequence: create the directory, write all parameters and
		// sync.
		registryAdd();
	}

	protected void registryRemove() throws PssInternalException {
		// Deletes the instance directory; unlike registryAdd, no proxy sync call is made here.
		RegistryWrapper.delete(this.getInstanceRegistryPath(""),
				getSetupProcess());
	}

	public void registryLoad(LoadPasswords loadPasswords)
			throws PssInternalException {
		// Reads stored values back in non-install mode; the given LoadPasswords reaches only the
		// encrypted password entry.
		copy(false, loadPasswords);
	}

}
