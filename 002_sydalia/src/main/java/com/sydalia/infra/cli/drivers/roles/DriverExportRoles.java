/*
 * Exports every role as an "add" action into a roles XML file. For each role it builds a
 * Parameters set holding the action, the name, the scope and a complex permissions parameter. That
 * set is converted to XML, the element is renamed to DriverRoleActions.ROLE, and it is appended
 * under one "roles" root, which is printed to the output file.
 */
package com.sydalia.infra.cli.drivers.roles;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * Writes the roles, as "add" actions in the roles parameters file that -roles-parametersfile
 * (DriverRoleActions) reads: name, scope and permissions of each role.
 */
public class DriverExportRoles extends DriverRunThroughMainLocally {

	/**
	 * These are the sub-parameter attribute names, in the same order as the values given to
	 * addSubParameter: type first, then operation.
	 */
	private static final String[] PERMISSION_ATTRIBUTES = {"permission-type", "permission-operation"};

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("output-file");
		super.addValidArguments();
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		Element roles = new Element("roles");
		for (Role role : Roles.getInstance().getList()) {
			Parameters parameters = new Parameters();
			parameters.setParameter(DriverRoleActions.ACTION, DriverRoleActions.ACTION_ADD);
			parameters.setParameter(Role.ROLE_NAME_PARAMETER, role.getName());
			// The scope is stored as the text form of the role's resource type.
			parameters.setParameter(Role.ROLE_SCOPE_PARAMETER, role.getResourceType().toString());
			// The list starts empty, so a role with no permissions still gets an empty permissions
			// parameter.
			ComplexParameter permissions = new ComplexParameter(Role.ROLE_PERMISSIONS_PARAMETER, new LinkedList<ComplexSubParameter>());
			for (Permission permission : role.getPermissions()) {
				// Each permission adds one sub-parameter whose two values match
				// PERMISSION_ATTRIBUTES by position, so swapping either order mislabels them.
				permissions.addSubParameter(PERMISSION_ATTRIBUTES,
						permission.getType().getValue(), permission.getOperation().getValue());
			}
			parameters.setParameter(permissions);
			// Renaming the element gives every child of "roles" the DriverRoleActions.ROLE name
			// rather than the name toXml produces.
			roles.addContent(ParametersXml.toXml(parameters).setName(DriverRoleActions.ROLE));
		}
		new XmlPrinter(roles).print(getOutputFile("roles"));
		informOnFile();
	}
}
