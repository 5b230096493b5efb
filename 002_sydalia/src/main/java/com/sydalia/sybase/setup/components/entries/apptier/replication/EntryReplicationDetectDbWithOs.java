/*
 * Variant of the replication detection entry that does its work only when the setup process
 * requires OS authentication. It then always sends connect-to-pw as true and takes the OS user,
 * encrypted password and domain from the parameters rather than the empty values the base class
 * sends.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.services.core.setup.InterfaceSetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryReplicationDetectDbWithOs extends EntryReplicationDetectDb {

	public EntryReplicationDetectDbWithOs(SetupProcess proxy)
			throws PssInternalException {
		super(proxy);
	}

	@Override
	protected boolean isScopeExist(boolean throwException)
			throws PssInternalException {
		// The base scope is checked first; only when it passes and OS authentication is required
		// are the three OS scopes added and the full scope checked again, so a missing OS
		// parameter fails that second check.
		if (!super.isScopeExist(throwException))
			return false;
		// OS credentials are only needed when the process requires OS authentication
		InterfaceSetupProcessWithOsAuthetication proxy = (InterfaceSetupProcessWithOsAuthetication)getSetupProcess();
		if (proxy.isOsAuthenticationRequired(false)) {
			addScope("os-user");
			addScope("os-encrypted-password");
			addScope("os-domain");
		}
		return super.isScopeExist(throwException);
	}

	@Override
	protected void execute() throws PssInternalException {
		InterfaceSetupProcessWithOsAuthetication proxy = (InterfaceSetupProcessWithOsAuthetication)getSetupProcess();
		// Without OS authentication this entry does nothing: no script runs and no parameters are
		// set.
		if (proxy.isOsAuthenticationRequired(false)) 
			super.execute();
	}

	@Override
	protected boolean getStdinConnectToPw() throws PssInternalException {
		return true;
	}

	@Override
	protected void addScriptInputOs(ScriptInput scriptInput)
			throws PssInternalException {
		scriptInput.addLineDirect("os-user", getParameters());
		scriptInput.addLineDirect("os-encrypted-password", getParameters());
		scriptInput.addLineDirect("os-domain", getParameters());
	}
}
