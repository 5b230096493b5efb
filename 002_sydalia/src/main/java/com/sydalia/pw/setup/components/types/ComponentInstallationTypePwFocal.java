/*
 * Component installation type for the Pw focal component. It links the product code to its package
 * list (PackagesSpecifierPwFocal) and its installers. On add, it writes the DBMS parameters to the
 * registry and creates a pool. On remove, it deletes the "pw" registry connection pool and the
 * DBMS parameters, unless setup parameter "component-still-active" is true.
 */
package com.sydalia.pw.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControlFramework;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryConnectionPool;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.files.PackagesSpecifierPwFocal;
import com.sydalia.pw.setup.components.installers.InstallerPwFocal;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypePwFocal extends ComponentInstallationTypeFocal
{
	public ComponentInstallationTypePwFocal()
	{
		super(RegisteredProductPw.PRODUCT_CODE);
	}

	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		// DbmsParameters is built from the setup process, with flag true, before it is written to
		// the registry.
		DbmsParameters dbmsParameters = new DbmsParameters(setupProcess, true); 
		dbmsParameters.setToRegistry();

		// The pool is created after the parameters are stored in the registry. The meaning of the
		// false flag is left to DbmsParameters.
		dbmsParameters.createPool(false);
	}
	
	@Override
	public void registryRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		//remove the registry connection only if the component is no longer active
		boolean isTaHistoryComponentStillActive = setupProcess.getParameters().getParameterValueAsBooleanWithDefault("component-still-active", false); 
		// A missing "component-still-active" parameter counts as false, so by default both the
		// pool and the parameters are removed.
		if (isTaHistoryComponentStillActive)
			return;
		
		// The pool is removed before the DBMS parameters, and both go through the setup process
		// proxy.
		RegistryConnectionPool registryConnectionPool = new RegistryConnectionPool("pw", setupProcess.getProxy());
		registryConnectionPool.remove();
		
		new DbmsParameters(setupProcess.getProxy()).remove();		
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierPwFocal();
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		// Installers are added in this order: the Pw focal installer, the focal informer, and the
		// agent control framework. Their priorities may still affect when each one runs.
		Installers installers = new Installers();
		
		installers.addInstaller(new InstallerPwFocal(setupProcess, componentInstallation));
		installers.addInstaller(new InstallerFocalInformer(setupProcess, componentInstallation));
		
		installers.addInstaller(new AgentControlFramework(setupProcess, componentInstallation));
		
		return installers;
	}
}
