/*
 * Instance installer for the remote operating-system tier that declares only the add, edit and
 * remove registry hooks, each with an empty body, so none of them writes registry entries.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInstanceOsRemote extends InstallerInstance {
	
	public InstallerInstanceOsRemote(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	
	protected void registryAdd() throws PssInternalException {
		
	}
	
	
	protected void registryRemove() throws PssInternalException {
		
	}
	

	protected void registryEdit() throws PssInternalException {
		
	}

}
