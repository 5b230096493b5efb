/*
 * Command-line driver that runs the setup process. It declares the arguments it accepts, builds
 * Parameters from them, runs SetupProcess with the caller's user id, and reports the action items
 * that come back. On the main server it sets the query run-local flag before the setup starts.
 */
package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.dbms.QueryThreadData;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;

public class DriverSetup extends ScriptDriver {

	protected Parameters getParameters() throws PssInternalException {
		final Parameters parameters = ScriptDriver.getParameters(getArguments());
		return parameters;
	}

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("parametersfile");
		getArguments().addValidArgument("parameter");
		getArguments().addValidArgument("internal-action-items-auto-mode");
		super.addValidArguments();
	}

	@Override
	public void doWork() throws PssInternalException {
		// This is set before the setup process runs, so the run-local flag is already in place for
		// the queries the setup makes. When this is not the main server, nothing is changed.
		setRunLocal();

		final Parameters parameters = getParameters();
		// The user id from getUserId() is boxed to an Integer for this call. The null and false
		// arguments are passed through as they are.
		final ActionItems items = SetupProcess.produceAndRunWithRequest(parameters, null, Integer.valueOf(getUserId()), false);
		actionItemsReport(items);
	}

	protected void setRunLocal() throws PssInternalException {
		if (MainInformation.isMainServer()) {
			QueryThreadData.setRunLocal(true);
		}
	}

	@Override
	protected boolean isPermissionsCheckRequired() {
		// Returning false makes the base driver skip its permission check for setup.
		return false;
	}
}
