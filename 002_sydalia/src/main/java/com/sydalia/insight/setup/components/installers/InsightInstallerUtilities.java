package com.sydalia.insight.setup.components.installers;

import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Helpers shared by the insight installers.
 */
public class InsightInstallerUtilities
{
	/**
	 * Adds a line with the number of insight agents (installations of the product, monitored or
	 * not) on the component's server, so that an uninstall script knows whether it removes the
	 * last one.
	 */
	public void addAmountOfAgents(ScriptInput input, ComponentInstallation componentInstallation) throws PssInternalException
	{
		// Installations of other products on the same server are filtered out. For example, two
		// insight installations give the line "2".
		DbInstallations installations = DbInstallations.loadByServer(componentInstallation.getServer(), true)
			.filterByProduct(componentInstallation.getComponentInstallationType().getProductCode());
		input.addLineWithoutValue(String.valueOf(installations.size()));
	}
}
