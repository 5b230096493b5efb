/*
 * Prints the standard applications tree, as seen by the current user with monitor-view permission
 * in the default UI language, to a UTF-8 output file.
 */
package com.sydalia.infra.cli.drivers.environment;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.sitemap.core.Applications;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.PrintStream;

public class DriverApplicationsList extends DriverRunThroughMainLocally {
	@Override
	protected void addValidArguments() throws PssInternalException {
		// Only "output-file" is accepted, and this override does not call super.
		getArguments().addValidArgument("output-file");
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		// prepare a stream
		PrintStream out = new EnhancedFile(getOutputFile("environments")).getUtf8PrintStream(false);

		// populate tree
		Applications applications = Applications.getStandard(getUserId(), UiLanguage.DEFAULT, UserPermissionsManager.MONITOR_VIEW);

		// The tree is printed to the stream before it is closed, so the file is complete only
		// after the close.
		applications.printStandard(null, out);

		// write to file
		out.close();
	}

	@Override
	protected boolean isPermissionsCheckRequired() throws PssInternalException {
		// Listing needs no permission check.
		return false;
	}
}
