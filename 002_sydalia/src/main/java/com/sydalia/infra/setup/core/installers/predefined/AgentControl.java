/*
 * starts or stops the monitoring agent tied to one component installation as a setup step. The
 * constructor decides once whether agent handling is enabled, first from a registry setting and
 * then from a process parameter, and every install, uninstall, edit and time estimate returns
 * early when it is not. The agent object is built lazily and cached in m_agent, either per
 * instance or per server depending on the constructor flag. Install and edit start it, and
 * uninstall stops it unless other instances still share a per-server installation.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.setup.core.agents.InstalledAgent;
import com.sydalia.infra.setup.core.agents.InstalledAgentPerInstance;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;

public class AgentControl extends InstallerComponent {
	/**
	 * registry setting key read in the constructor; when false the component never touches its
	 * agent
	 */
	public final static String HANDLE_AGENTS = "handle-agents";

	private InstalledAgent m_agent;
	/**
	 * fixed at construction; true requires the setup process to be a SetupProcessTier, since
	 * getAgent casts it
	 */
	private boolean m_isPerInstance;
	private boolean m_enabled;
	private String m_description;

	public AgentControl(SetupProcess process,
						ComponentInstallation component) throws PssInternalException {
		this(process, component, false);
	}

	public AgentControl(SetupProcess process,
						ComponentInstallation component,
						boolean isPerInstance) throws PssInternalException {
		super(process, component);
		m_agent = null;
		m_isPerInstance = isPerInstance;
		initDescription(process, component);
		m_enabled = SetupRegistrySettings.getInstance().getSettingBoolean(HANDLE_AGENTS);

		if (!m_enabled)
			return;

		// read only when the registry allows agents; false clears m_enabled for every mode, so
		// install and edit skip the agent too
		m_enabled = getParameters().getParameterValueAsBooleanWithDefault("uninstall-run-scripts", true);
		if (!m_enabled)
			return;

		// with the database not ready the agent is not built now, but m_enabled stays true, so
		// getAgent builds it on first use
		if (!PmdbManager.getInstance().isReady())
			return;

		getAgent();
	}

	private InstalledAgent getAgent() throws PssInternalException {
		SetupProcess process = getSetupProcess();
		ComponentInstallation component = getComponentInstallation();

		// builds the agent on the first call and returns the same object afterwards
		if (m_agent == null) {
			if (m_isPerInstance) {
				SetupProcessTier processTier = (SetupProcessTier) process;
				m_agent = new InstalledAgentPerInstance(
						process,
						component.getComponentInstallationType().getProductCode(),
						component.getComponentInstallationType().getInstallationCode(),
						component.getServer().getName(),
						processTier.getInstanceServerName(),
						processTier.getInstanceName(),
						processTier.getInstanceTechnology());
			}
			else {
				m_agent = new InstalledAgent(
						process,
						component.getComponentInstallationType().getProductCode(),
						component.getComponentInstallationType().getInstallationCode(),
						component.getServer().getName());
			}
		}

		return m_agent;
	}

	private void initDescription(SetupProcess process,
							     ComponentInstallation component) throws PssInternalException {
		if (getComponentInstallation().getMode() instanceof SetupModeUninstall)
			m_description = "stop";
		else
			m_description = "start";

		// gives for example "stop of X" in uninstall mode, where X is the component's text;
		// toString appends it
		m_description += " of "+ component.toString();
	}

	protected void doInstall() throws PssInternalException {
		if (!m_enabled)
			return;
		getAgent().start(true);
	}

	protected void doUninstall() throws PssInternalException {
		if (!m_enabled)
			return;
		if (isPerServerAndHasOtherInstances())
			return;
		getAgent().stop(true);
	}

	// a per-server agent stays running while other instances still use its installation
	private boolean isPerServerAndHasOtherInstances() throws PssInternalException {
		if (getAgent() instanceof InstalledAgentPerInstance)
			return false;
		// a size of 0 or 1 lets the stop go ahead, while 3 instances on the installation skip it
		if (getAgent().getDbInstallation().getInstallationInstances(false).size() <= 1)
			return false;

		return true;
	}

	protected void doEdit() throws PssInternalException {
		if (!m_enabled)
			return;
		getAgent().start(true);
	}

	protected InstallerPriority getPriority() {
		if (!m_enabled)
			return InstallerPriority.CONTROL_AGENTS_OTHER;

		ProductCode productCode = getComponentInstallation().getComponentInstallationType().getProductCode();
		InstallationCode installationCode = getComponentInstallation().getComponentInstallationType().getInstallationCode();
		// the Pw product code wins over the focal installation code when both match, since it is
		// tested first
		if (productCode.equals(RegisteredProductPw.PRODUCT_CODE))
			return InstallerPriority.CONTROL_AGENTS_PW;
		else if (installationCode.equals(InstallationCode.FOCAL))
			return InstallerPriority.CONTROL_AGENTS_FOCALS;

		return InstallerPriority.CONTROL_AGENTS_OTHER;
	}

	protected int getTimeEstimationEdit() throws PssInternalException {
		if (!m_enabled)
			return 0;
		return 5;
	}

	protected int getTimeEstimationInstall() throws PssInternalException {
		if (!m_enabled)
			return 0;
		return 5;
	}

	protected int getTimeEstimationUninstall() throws PssInternalException {
		if (!m_enabled)
			return 0;
		// loading the agent here means estimating uninstall time already touches the agent before
		// doUninstall runs
		getAgent().load();
		return 5;
	}

	public String toString() {
		return super.toString() +" "+ m_description;
	}

	/**
	 * lets subclasses switch the component off after construction; an agent already cached stays
	 * in m_agent
	 */
	protected void setEnabled(boolean enabled) {
		m_enabled = enabled;
	}
}
