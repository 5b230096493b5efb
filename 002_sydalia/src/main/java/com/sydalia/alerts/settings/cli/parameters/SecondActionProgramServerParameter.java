/*
 * Command-line parameter "second-action-program-server" that passes its raw value to the
 * simple-parameter base and reports "action-program-server" as the validator name used to check
 * it.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class SecondActionProgramServerParameter extends AbstractSimpleCliParameter
{
	public static final String NAME = "second-action-program-server";
	
	public SecondActionProgramServerParameter(String originalValue) throws PssInternalException
	{
		super("second-action-program-server", originalValue);
	}

	public String getValidatorName()
	{
		return "action-program-server";
	}

}
