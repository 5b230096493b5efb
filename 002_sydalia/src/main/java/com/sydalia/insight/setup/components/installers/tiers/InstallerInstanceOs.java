/*
 * Instance installer for the operating-system tier whose four registry hooks all have empty
 * bodies, so adding, editing, removing or loading writes no registry entries of its own.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInstanceOs extends InstallerInstance {

	public InstallerInstanceOs(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	
	public void registryAdd() throws PssInternalException {
		
	}
	
	
	public void registryRemove() throws PssInternalException {
		
	}
	
	
	public void registryEdit() throws PssInternalException {
		
	}
	
	public void registryLoad() throws PssInternalException {
		
	}
	
}
