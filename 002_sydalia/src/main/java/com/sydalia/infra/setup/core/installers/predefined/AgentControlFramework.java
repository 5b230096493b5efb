/*
 * agent control that skips starting the agent on install when the schema is handled manually,
 * while uninstall and edit behave as in AgentControl. The manual mode is read once, at
 * construction, from the process and its proxy.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.util.exception.PssInternalException;

public class AgentControlFramework extends AgentControl {
	private boolean m_manualSchemaMode;

	public AgentControlFramework(SetupProcess process,
								 ComponentInstallation component) throws PssInternalException {
		super(process, component);
		m_manualSchemaMode = SchemaInstallScript.isManualSchemaMode(process, process.getProxy());
	}

	protected void doInstall() throws PssInternalException {
		if (m_manualSchemaMode)
			return;
		super.doInstall();
	}
}
