package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Installs (or uninstalls) the framework on this machine through the framework setup process.
 * While it runs, role requests are routed by alias or to the main rather than to the server being
 * installed (see RolesRequestor).
 */
public class DriverFramework extends DriverSetup {

	/** true while a framework setup started from the CLI runs */
	public static boolean m_installFwCli = false;

	@Override
	protected Parameters getParameters() throws PssInternalException {
		final Parameters parameters = super.getParameters();
		// The setup process is always the framework one, whatever process the parameters named.
		parameters.setParameter(SetupProcess.PARAMETER_SETUP_PROCESS, SetupProcessFramework.PROCESS_NAME);
		return parameters;
	}

	@Override
	public void doWork() throws PssInternalException {
		// Reset in finally so that a failed install does not leave role requests routed as during
		// a framework setup.
		m_installFwCli = true;
		try {
			super.doWork();
		} finally {
			m_installFwCli = false;
		}
	}
}
