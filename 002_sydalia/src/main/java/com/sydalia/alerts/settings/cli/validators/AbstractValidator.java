/*
 * Base for command-line validators: validate throws PssInternalException on bad input, and
 * getExtendedError supplies hint text.
 */
package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.shared.util.exception.PssInternalException;

public abstract class AbstractValidator implements CliArgumentsValidator
{

	public abstract void validate() throws PssInternalException;
	
	protected abstract String getExtendedError();
}
