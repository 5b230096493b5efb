/*
 * Install and edit both call runInstall, so an edit resends the full install input with the
 * current parameters. Uninstall sends only the folder, the instance name and the cluster lines.
 * Every script runs on the collector server through runScript, which creates a ScriptInstallation
 * with the same stdout-format flags. The two static helpers are public: getComponentInstallation
 * picks the component by a fixed priority, and addClusterInput appends the cluster lines.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.cluster.core.install.SetupProcessTierWithCluster;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;

/**
 * Installs the web instance's monitoring on the web server once for the setup process, whichever
 * web components (filters, dynamic instrumentation, new collector) ask for it, by the
 * "ww-install-instance" script on the collector server; removes it by "ww-uninstall-instance".
 */
public class InstallerWebGeneral extends InstallerProcessOnce {

	public InstallerWebGeneral(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	/**
	 * The web component of the process that carries the instance: filters, then dynamic
	 * instrumentation, then the new collector; null when the process has none of them.
	 */
	public static ComponentInstallation getComponentInstallation(SetupProcess setupProcess) throws PssInternalException {
		ComponentsInstallations components = setupProcess.getComponentsInstallations();
		ComponentInstallation component = components.getComponentInstallation(RegisteredProductWeb.TYPE_FILTERS);
		// Order matters here. A process with both filters and dynamic instrumentation returns
		// filters. A process with dynamic instrumentation and a new collector returns dynamic
		// instrumentation.
		if (component == null)
			component = components.getComponentInstallation(RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION);
		if (component == null)
			component = components.getComponentInstallation(RegisteredProductWeb.TYPE_NEW_COLLECTOR);
		return component;
	}

	public static void addClusterInput(ScriptInput input, Parameters parameters) throws PssInternalException {
		// Both lines are copied from parameters of the same names. Install and uninstall each
		// append them last.
		input.addLineDirect("is-cluster", parameters);
		input.addLineDirect("cluster-name", parameters);
	}

	@Override
	protected void doInstall() throws PssInternalException {
		runInstall();
	}

	@Override
	protected void doEdit() throws PssInternalException {
		runInstall();
	}

	private void runInstall() throws PssInternalException {
		Parameters parameters = getParameters();
		// The installation folder of the collector server becomes the i3root line.
		DbServer dbServer = ((SetupProcessTierWeb) getSetupProcess()).getCollectorDbServer();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLine("i3root", dbServer.getInstallationFolder());
		// Only instance-name and web-type are read with the true flag. The other text values
		// default to empty strings, so their lines are always sent.
		input.addLine("instance-name", parameters.getParameterValue("instance-name", true));
		input.addLine("server-type", parameters.getParameterValue("web-type", true));
		input.addLine("server-version", parameters.getParameterValueWithDefault("web-server-version", ""));
		input.addLine("configuration-file", parameters.getParameterValueWithDefault("web-configuration-file", ""));
		input.addLine("app-type", parameters.getParameterValueWithDefault("web-application-used", ""));
		input.addLine("app-version", parameters.getParameterValueWithDefault("web-application-used-version", ""));
		// Both flags are false when their parameters are unset.
		input.addLine("server-side", parameters.getParameterValueAsBooleanWithDefault("install-filters", false));
		input.addLine("dynamic-inst", parameters.getParameterValueAsBooleanWithDefault("install-dynamic-instrumentation", false));
		input.addLine("web-server-bits", parameters.getParameterValueWithDefault("web-server-bits", ""));
		addClusterInput(input, parameters);
		runScript("ww-install-instance", input, dbServer);
	}

	@Override
	protected void doUninstall() throws PssInternalException {
		DbServer dbServer = ((SetupProcessTierWeb) getSetupProcess()).getCollectorDbServer();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLine("i3root", dbServer.getInstallationFolder());
		input.addLine("instance-name", getParameters().getParameterValue("instance-name", true));
		// The cluster uninstall lines go before the two lines that addClusterInput adds.
		new SetupProcessTierWithCluster(getSetupProcess()).addUninstallScriptInput(input);
		addClusterInput(input, getParameters());
		runScript("ww-uninstall-instance", input, dbServer);
	}

	private void runScript(String name, ScriptInput input, DbServer dbServer) throws PssInternalException {
		ScriptInstallation script = new ScriptInstallation(getSetupProcess(), name, input, dbServer);
		// Every script this installer runs passes through here, so install and uninstall share
		// these format flags.
		script.setOldStdoutFormat(true, false);
		script.invoke();
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException {
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		// Install, edit and uninstall all return the same estimate of 20.
		return 20;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		return 20;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		return 20;
	}
}
