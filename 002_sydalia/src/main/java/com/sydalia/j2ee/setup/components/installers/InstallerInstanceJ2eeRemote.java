/*
 * Uses the base instance installer unchanged for the remote variant, except that the three
 * registry steps for add, remove and edit do nothing.
 */
package com.sydalia.j2ee.setup.components.installers;

import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInstanceJ2eeRemote extends InstallerInstance {

	public InstallerInstanceJ2eeRemote(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected void registryAdd() throws PssInternalException {
		// j2ee registry not used
	}

	@Override
	protected void registryRemove() throws PssInternalException {
		// j2ee registry not used
	}

	@Override
	protected void registryEdit() throws PssInternalException {
		// j2ee registry not used
	}
}
