/*
 * Writes a permissions summary XML to the output file. A user summary is chosen when user-name is
 * given, otherwise a role summary when role-name is given. With neither, a permissions-summary
 * root gathers the summary of each role.
 */
package com.sydalia.infra.cli.drivers.roles;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

/**
 * Writes a summary of the permissions of a user (-user-name), of a role (-role-name), or of all
 * roles to the output file.
 */
public class DriverPermissionsSummary extends DriverRunThroughMainLocally {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("user-name");
		getArguments().addValidArgument("role-name");
		getArguments().addValidArgument("output-file");
		super.addValidArguments();
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		String userName = getArguments().getArgument("user-name", false);
		String roleName = getArguments().getArgument("role-name", false);
		Element summary;
		// user-name takes precedence: when both names are given, role-name is ignored.
		if (userName != null) {
			summary = User.loadByName(userName).getPermissionsSummaryXml();
		} else if (roleName != null) {
			summary = Roles.getInstance().getRoleByName(roleName, true).getPermissionsSummaryXml();
		} else {
			// When no roles exist, the file holds only an empty permissions-summary element.
			summary = new Element("permissions-summary");
			for (Role role : Roles.getInstance().getList()) {
				summary.addContent(role.getPermissionsSummaryXml());
			}
		}
		// Whichever branch ran, exactly one element is printed.
		new XmlPrinter(summary).print(getOutputFile("permissions-summary"));
		informOnFile();
	}
}
