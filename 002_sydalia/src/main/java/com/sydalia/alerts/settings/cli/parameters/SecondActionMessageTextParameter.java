/*
 * Command-line parameter whose NAME and constructor key are "second-action-program", the same
 * strings SecondActionProgramParameter uses; its raw value goes to the simple-parameter base, and
 * its validator name is "action-program".
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class SecondActionMessageTextParameter extends AbstractSimpleCliParameter
{
	public static final String NAME = "second-action-program";
	
	public SecondActionMessageTextParameter(String originalValue) throws PssInternalException
	{
		super("second-action-program", originalValue);
	}

	public String getValidatorName()
	{
		return "action-program";
	}

}
