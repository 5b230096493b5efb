package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A parameter of the alerts command line, checked by the validator that its name selects.
 */
public interface CliParameter
{
	/**
	 * @return the name of the parameter on the command line
	 */
	String getParameterName();

	/**
	 * @return the name under which ValidatorsFactory finds the parameter's validator
	 */
	String getValidatorName();

	/**
	 * @return true if the parameter was given on the command line
	 */
	boolean hasBeenDefined();

	/**
	 * This throws PssInternalException when the given value fails the check of the validator that
	 * getValidatorName selects.
	 */
	void validate() throws PssInternalException;
}
