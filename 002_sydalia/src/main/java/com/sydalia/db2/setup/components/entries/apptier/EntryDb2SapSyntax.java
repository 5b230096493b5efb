/*
 * Syntax-priority check of the SAP connection fields with no user response. It is mandatory only
 * when the parent rule says so and "install-sap-inter-point" is true. Its scope lists that flag
 * and the six SAP parameters, tying the check to all seven values.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2SapSyntax extends CollectionEntryNoResponse {
	public EntryDb2SapSyntax(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);

		addScope("install-sap-inter-point");
		addScope("db2-sap-default-application-server");
		addScope("db2-sap-user");
		addScope("db2-sap-encrypted-password");
		addScope("db2-sap-system-name");
		addScope("db2-sap-system-number");
		addScope("db2-sap-client-id");
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		// Parent rule first: if the parent says not mandatory, the flag is never read.
		if (!super.isMandatory()) return false;

		if (getParameters().getParameterValueAsBoolean("install-sap-inter-point", true))
			return true;

		return false;
	}

	@Override
	protected void execute() throws PssInternalException {
		Parameters parameters = getParameters();

		// Repeated here so that a call while SAP integration is off validates nothing, even though
		// the entries for these fields default to empty strings.
		if (!parameters.getParameterValueAsBoolean("install-sap-inter-point", true))
			return;

		// The name, application server, user and password only need to be non-empty.
		parameters.validateNotEmpty("db2-sap-system-name");
		parameters.validateNotEmpty("db2-sap-default-application-server");
		parameters.validateNotEmpty("db2-sap-user");
		parameters.validateNotEmpty("db2-sap-encrypted-password");
		// Client id and system number must also pass the integer check; an empty default fails it
		// once the flag is true.
		parameters.validateInteger("db2-sap-client-id");
		parameters.validateInteger("db2-sap-system-number");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}
}
