/*
 * Runs the collector's scripts on the component's server. Install runs the collector install
 * script and then the action-items script. Uninstall runs the collector uninstall script and then
 * the action-items uninstall script, and edit does nothing. Each script gets a fresh ScriptInput
 * with automatic input off, filled from the process parameters. The cluster lines come from one
 * shared helper, so every script sees the same cluster values.
 */
package com.sydalia.j2ee.setup.components.installers;

import com.sydalia.infra.cluster.core.install.SetupProcessTierWithCluster;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

@SuppressWarnings("nls")
public class InstallerJ2eeCollector extends InstallerComponent {

	public InstallerJ2eeCollector(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
		super(setupProcess, componentInstallation);
	}

	/**
	 * Edits change nothing on the collector, which matches the zero edit estimate below.
	 */
	@Override
	protected void doEdit() throws PssInternalException {
	}

	@Override
	protected void doInstall() throws PssInternalException {
		installOnCollector();
		installActionItems();
	}

	/**
	 * Sends the same leading lines as installOnCollector, then the upgrade flag fixed to "0", the
	 * cluster lines, the required node-manager flag and the two server names, each of which may be
	 * unset.
	 */
	private void installActionItems() throws PssInternalException {
		SetupProcessTier process = (SetupProcessTier)getSetupProcess();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);

		input.addLine("install_home", getComponentInstallation().getServer().getInstallationFolder());
		input.addLine("jvm_id", process.getInstanceName());
		input.addLine("app_server_vendor", process.getParameters().getParameterValue("j2ee-type", true));
		input.addLine("app_server_version", process.getParameters().getParameterValue("j2ee-version", true));
		addScriptInputLines(process, input);
		input.addLine("instrumentation_level", "Low");
		input.addLine("is_action_upgrade", "0");

		addClusterStdin(input);

		input.addLine("started_by_node", process.getParameters().getParameterValue("j2ee-weblogic-started-by-node-manager", true));
		addStdinNotEmpty(input, "j2ee-weblogic-server");
		addStdinNotEmpty(input, "j2ee-websphere-server");

		runScriptOnComponentServer("je-action-items", input, true, true);
	}

	/**
	 * Reads an optional parameter and sends "<>" in place of a null or empty value, so the line is
	 * never blank; for example, an unset server name is sent as "<>".
	 */
	private void addStdinNotEmpty(ScriptInput input, String name) throws PssInternalException {
		String value = getParameters().getParameterValue(name, false);
		if (new EnhancedString(value).isEmptyOrNull()) {
			value = "<>";
		}
		input.addLine(name, value);
	}

	/**
	 * Adds four lines: whether this is the first cluster instance for the J2EE technology, the
	 * is-cluster and cluster-name values taken straight from the setup process, and the
	 * cluster-join flag, which defaults to false when absent.
	 */
	private void addClusterStdin(ScriptInput input) throws PssInternalException {
		input.addLine("is_first_cluster_instance", isFirstClusterInstance());
		input.addLineDirect("is-cluster", getSetupProcess());
		input.addLineDirect("cluster-name", getSetupProcess());
		boolean isJoin = getParameters().getParameterValueAsBooleanWithDefault("cluster-join", false);
		input.addLine("cluster-join", isJoin);
	}

	private boolean isFirstClusterInstance() throws PssInternalException {
		return SetupProcessTierWithCluster.isFirstClusterInstance(getParameters(), RegisteredProductJ2ee.TECHNOLOGY_J2EE);
	}

	/**
	 * The admin host, user, password and port lines for both application server vendors are always
	 * sent empty, and the "type" line is fixed to "JECOL".
	 */
	private void installOnCollector() throws PssInternalException {
		SetupProcessTier process = (SetupProcessTier)getSetupProcess();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);

		input.addLine("install_home", getComponentInstallation().getServer().getInstallationFolder());
		input.addLine("jvm_id", process.getInstanceName());
		input.addLine("app_server_vendor", process.getParameters().getParameterValue("j2ee-type", true));
		input.addLine("app_server_version", process.getParameters().getParameterValue("j2ee-version", true));

		addScriptInputLines(process, input);

		input.addLine("instrumentation_level", "Low");

		input.addLine("wls_admin_host", "");
		input.addLine("wls_username", "");
		input.addLine("wls_password", "");
		input.addLine("wls_port", "");

		input.addLine("was_admin_host", "");
		input.addLine("was_admin_port", "");
		input.addLine("was_username", "");
		input.addLine("was_password", "");

		addClusterStdin(input);

		input.addLine("type", "JECOL");

		runScriptOnComponentServer("je-install-collector", input, true, false);
	}

	/**
	 * Adds the JAVA_HOME line from the required "j2ee-java-home" parameter; both install scripts
	 * call it.
	 */
	private void addScriptInputLines(SetupProcessTier process, ScriptInput input) throws PssInternalException {
		input.addLine("JAVA_HOME", process.getParameters().getParameterValue("j2ee-java-home", true));
	}

	/**
	 * Follows the same order as install: the collector itself first, then its action items.
	 */
	@Override
	protected void doUninstall() throws PssInternalException {
		uninstall();
		uninstallActionItems();
	}

	/**
	 * Identifies the collector by installation type code and instance name, then adds the
	 * cluster's own uninstall lines ahead of the shared cluster lines.
	 */
	private void uninstallActionItems() throws PssInternalException {
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);

		input.addLine("installation_type", RegisteredProductJ2ee.INSTALLATION_COLLECTOR.getCode());
		input.addLine("instance_id", process.getDbInstance().getName());

		new SetupProcessTierWithCluster(getSetupProcess()).addUninstallScriptInput(input);
		addClusterStdin(input);

		runScriptOnComponentServer("je-jecol-uninstall-action-items", input, true, true);
	}

	/**
	 * Passes the server name, the collector installation type code and the instance name to the
	 * uninstall script.
	 */
	private void uninstall() throws PssInternalException {
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);

		input.addLine("server", getComponentInstallation().getServer().getName());
		input.addLine("installation_type", RegisteredProductJ2ee.INSTALLATION_COLLECTOR.getCode());
		input.addLine("instance_id", process.getDbInstance().getName());

		runScriptOnComponentServer("je-jecol-uninstall", input, true, false);
	}

	@Override
	protected InstallerPriority getPriority() {
		return InstallerPriority.INSTALL_NORMAL;
	}

	/**
	 * The install, uninstall and edit estimates are fixed at 15, 20 and 0; edit is zero because
	 * doEdit does nothing.
	 */
	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		return 15;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		return 20;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		return 0;
	}

}
