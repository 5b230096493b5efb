/*
 * Syntax-priority check of the SAP connection fields, run only when install-sap-inter-point is
 * true. It watches the flag and six SAP fields. The system name, application server, user and
 * encrypted password must be non-empty, and the client id and system number must be integers.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleSapSyntax extends CollectionEntryNoResponse
{
	public EntryOracleSapSyntax(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);

		addScope("install-sap-inter-point");
		addScope("oracle-sap-default-application-server");
		addScope("oracle-sap-user");
		addScope("oracle-sap-encrypted-password");
		addScope("oracle-sap-system-name");
		addScope("oracle-sap-system-number");
		addScope("oracle-sap-client-id");
	}

	@Override
	public boolean isMandatory() throws PssInternalException
	{
		// The entry is mandatory only if the base class says so and the SAP inter-point flag is
		// true.
		if (!super.isMandatory())
			return false;

		if (getParameters().getParameterValueAsBoolean("install-sap-inter-point", true))
			return true;

		return false;
	}

	@Override
	protected void execute() throws PssInternalException
	{
		Parameters parameters = getParameters();

		// When the flag is false, none of the SAP fields are checked, so empty values are
		// accepted.
		if (!parameters.getParameterValueAsBoolean("install-sap-inter-point", true))
			return;

		parameters.validateNotEmpty("oracle-sap-system-name");
		parameters.validateNotEmpty("oracle-sap-default-application-server");
		parameters.validateNotEmpty("oracle-sap-user");
		parameters.validateNotEmpty("oracle-sap-encrypted-password");
		parameters.validateInteger("oracle-sap-client-id");
		parameters.validateInteger("oracle-sap-system-number");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}
}
