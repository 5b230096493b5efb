package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Checks the value of one command line parameter.
 */
public interface CliArgumentsValidator
{
	/**
	 * @throws PssInternalException when the value is not valid
	 */
	void validate() throws PssInternalException;
}
