/*
 * Supplies the default Sybase focal server. The inherited default name is kept only if it is
 * non-null and VerifySybaseFocal, called with true, confirms it. Otherwise null is returned and no
 * default is offered.
 */
package com.sydalia.sybase.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.sybase.setup.components.entries.focal.verifiers.VerifySybaseFocal;

public class EntrySybaseFocalDefaultServer extends EntryFocalDefaultServer

{
	public EntrySybaseFocalDefaultServer(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess, RegisteredProductSybase.TYPE_FOCAL);
	}

	@Override
	public String getDefaultServerName() throws PssInternalException {
		String serverName = super.getDefaultServerName();
		// The null check comes first, so no verification is run for a missing name.
		return ((serverName != null) && verifySybaseClientInstalled(serverName)) ? serverName : null;
	}

	private boolean verifySybaseClientInstalled(String serverName) throws PssInternalException {
		return new VerifySybaseFocal(getSetupProcess(), serverName).verify(true);
	}
}
