package com.sydalia.infra.setup.core.installers;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Script input shared by the collector installers.
 */
public class InstallerUtilities {

	/**
	 * Adds the number of instances that the component's installation on its server serves, so a
	 * script knows whether it handles the first or the last agent there. On uninstall the instance
	 * being removed, still linked, is not counted. No installation row counts as none.
	 */
	public void addAmountOfAgents(ScriptInput input, String name, ComponentInstallation componentInstallation, boolean isUninstall,
			boolean includeUnmonitored) throws PssInternalException {
		int amount = 0;
		DbInstallation installation = componentInstallation.getDbInstallation(false, false);
		if (installation != null) {
			amount = installation.getInstallationInstances(includeUnmonitored).size();
		}
		// On uninstall the instance being removed is still linked and is left out: 3 linked
		// instances give 2. The amount > 0 test keeps the amount from going below 0.
		if (isUninstall && amount > 0) {
			amount--;
		}
		input.addLine(name, amount);
	}
}
