/*
 * Adds Oracle-specific checks to the generic instance-name validation, which runs first through
 * super.execute(). The name is then rejected if it is longer than 63 characters or contains a
 * hyphen, a dot or a backslash.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class EntryOracleInstanceNameValidate extends EntryInstanceNameValidate
{
	public EntryOracleInstanceNameValidate(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
	}

	protected void execute() throws PssInternalException
	{
		super.execute();

		String instanceName = getParameters().getParameterValue("instance-name", true);

		// A 63-character name passes, while a 64-character name throws here before any of the
		// character checks run.
		if (instanceName.length() > 63)
			throw new InfraException(getUiValidationErrorMessage());

		if (instanceName.indexOf('-') != -1)
			throw new InfraException(getUiValidationErrorMessage());

		if (instanceName.indexOf('.') != -1)
			throw new InfraException(getUiValidationErrorMessage());

		if (instanceName.indexOf('\\') != -1)
			throw new InfraException(getUiValidationErrorMessage());
	}

	/**
	 * Every rejection above builds its exception from this one message.
	 */
	protected UiMessage getUiValidationErrorMessage()
	{
		return new UiMessage(17670);
	}
}
