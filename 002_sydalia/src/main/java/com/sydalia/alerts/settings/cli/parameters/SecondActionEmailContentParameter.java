/*
 * Command-line parameter "second-action-email-content" that passes its raw value to the
 * simple-parameter base and reports "action-email-content" as its validator name.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class SecondActionEmailContentParameter extends AbstractSimpleCliParameter
{
	public static final String NAME = "second-action-email-content";
	
	public SecondActionEmailContentParameter(String originalValue) throws PssInternalException
	{
		super("second-action-email-content", originalValue);
	}

	public String getValidatorName()
	{
		return "action-email-content";
	}

}
