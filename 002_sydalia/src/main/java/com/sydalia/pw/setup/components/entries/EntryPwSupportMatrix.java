/*
 * Support-matrix entry for the Pw focal component. It ties the optional install parameter
 * "install-pw" to component type RegisteredProductPw.TYPE_FOCAL. It names "pw-server-machine-name"
 * as the parameter that holds the target server, so the inherited check can evaluate that server's
 * support.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameterOptional;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryPwSupportMatrix extends EntrySupportMatrixForServerParameterOptional
{
	public EntryPwSupportMatrix(SetupProcess setupProcess) throws PssInternalException
	{
		// "install-pw" is the optional parameter whose value decides whether this entry applies.
		super(setupProcess, "install-pw");
	}

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
	{
		return RegisteredProductPw.TYPE_FOCAL;
	}

	@Override
	public String getServerParameterName() throws PssInternalException
	{
		return "pw-server-machine-name";
	}
}
