/*
 * Validates the syntax of every SAP connection parameter once the addon answer is known. It is
 * mandatory only when the base class says so and the addon was requested, and execute returns
 * early when the addon was not requested. Otherwise the four text fields must be non-empty, and
 * the client id and system number must be integers.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySqlServerSapSyntax extends CollectionEntryNoResponse
{
	public EntrySqlServerSapSyntax(final SetupProcess setup) throws PssInternalException
	{
		super(setup);
		addScope("install-sap-inter-point");
		addScope("sqlserver-sap-default-application-server");
		addScope("sqlserver-sap-user");
		addScope("sqlserver-sap-encrypted-password");
		addScope("sqlserver-sap-system-name");
		addScope("sqlserver-sap-system-number");
		addScope("sqlserver-sap-client-id");
	}

	/**
	 *
	 * @return True if section is mandatory.
	 */
	@Override
	public boolean isMandatory() throws PssInternalException
	{
		if (!super.isMandatory())
		{
			return false;
		}
		// The WithDefault variant treats a missing answer as false, so the entry is not mandatory
		// while no answer exists.
		if (getParameters().getParameterValueAsBooleanWithDefault("install-sap-inter-point", false))
		{
			return true;
		}
		return false;
	}

	@Override
	protected void execute() throws PssInternalException
	{
		final Parameters parameters = getParameters();
		if (!parameters.getParameterValueAsBoolean("install-sap-inter-point", true))
		{
			return;
		}
		parameters.validateNotEmpty("sqlserver-sap-system-name");
		parameters.validateNotEmpty("sqlserver-sap-default-application-server");
		parameters.validateNotEmpty("sqlserver-sap-user");
		parameters.validateNotEmpty("sqlserver-sap-encrypted-password");
		// Both numeric fields are checked as integers here, even though their own entries give
		// them an empty-string default.
		parameters.validateInteger("sqlserver-sap-client-id");
		parameters.validateInteger("sqlserver-sap-system-number");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}
}
