package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.AgentsIvp;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 * Runs the IVP (installation verification) of the agents on the i3 FocalPoint server and prints
 * its report.
 */
public class DriverI3fpIvp extends DriverRunThroughMainLocally {

	protected void doWorkOnMainJvm() throws PssInternalException {
		// The agents checked are those of the server where the focal point is installed, as the DB
		// records it, not necessarily this machine.
		DbServer i3fp = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer();
		Agents agents = Agents.loadByServer(i3fp, true);
		// The report comes back as text and is printed to the screen in the default language.
		CliLogger.infoToScreen(new AgentsIvp(agents.getList(), null, UiLanguage.DEFAULT).runIvp());
	}
}
