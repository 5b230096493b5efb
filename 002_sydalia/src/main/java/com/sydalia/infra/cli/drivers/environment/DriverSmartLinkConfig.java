/*
 * Turns smartlink on or off for a named environment. Enabling first requires that at least one of
 * the environment's application tiers uses a technology that supports smartlink.
 */
package com.sydalia.infra.cli.drivers.environment;

import com.sydalia.infra.applications.core.ApplicationSmartlink;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class DriverSmartLinkConfig extends DriverRunThroughMainLocally {
	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("enable");
		getArguments().addValidArgument("environment-name");
		super.addValidArguments();
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		String environmentName = getArguments().getArgument("environment-name", true);
		boolean enable = getArguments().getArgumentAsBoolean("enable", true);
		DbEnvironment environment = DbEnvironment.loadByName(environmentName, true);

		if (enable) {
			// Disabling skips the check, so it works on any environment.
			checkEnvironment(environment);
		}

		ApplicationSmartlink.setEnvironmentSmartlink(environment, enable, true);
	}

	private void checkEnvironment(DbEnvironment dbEnvironment)throws PssInternalException {
		for (DbAppTier dbAppTier : DbAppTiers.loadByEnvironmentSortedByOrder(dbEnvironment)) {
			// The first qualifying tier ends the check. An environment with no tiers, or with no
			// qualifying tier, fails with error 11281.
			if (dbAppTier.getTechnologyCode().isSmartlinkForEnvironment()) {
				return;
			}
		}
		throw new InfraException(11281, "must have web/j2ee/.net");
	}
}
