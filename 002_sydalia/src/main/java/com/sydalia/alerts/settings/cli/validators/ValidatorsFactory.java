/*
 * Compares the validator name with each known name in turn and returns a new validator built with
 * the value. The first equal name wins, and the value itself is only handed to the validator's
 * constructor here.
 */
package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Makes the validator of a command line parameter from its validator name.
 */
public class ValidatorsFactory
{
	/**
	 * @throws PssInternalException when no validator has the name
	 */
	public static CliArgumentsValidator getValidtator(String validatorName, String value) throws PssInternalException
	{
		// The literal's equals is called, so a null name matches nothing and ends in the
		// exception.
		if ("action-alert-level".equals(validatorName))
			return new ActionAlertLevelValidator(value);
		if ("action-alert-reoccurrence".equals(validatorName))
			return new ActionAlertReoccurrenceValidator(value);
		if ("action-email-address".equals(validatorName))
			return new ActionEmailAddressValidator(value);
		if ("action-email-content".equals(validatorName))
			return new ActionEmailContentValidator(value);
		if ("action-inform-mom-snmp-on-level-changing".equals(validatorName))
			return new ActionInformMomSnmpLevelChangingValidator(value);
		if ("action-program".equals(validatorName))
			return new ActionProgramValidator(value);
		if ("action-program-server".equals(validatorName))
			return new ActionProgramServerValidator(value);
		if ("action-type".equals(validatorName))
			return new ActionTypeValidator(value);
		// This is a different name from "action-type" and gets a different validator, since names
		// match only exactly, case included.
		if ("action-types".equals(validatorName))
			return new ActionsValidator(value);
		if ("filter-instances-by-environment".equals(validatorName))
			return new EnvironmentsValidator(value);
		if ("filter-instances-by-technology".equals(validatorName))
			return new TechnologiesValidator(value);
		if ("metric-set".equals(validatorName))
			return new MetricGroupsValidator(value);
		if ("copy-from-instance-metric-properties".equals(validatorName))
			return new MetricPropertiesValidator(value);
		// Reached for any name not listed above, including null and names that differ only in
		// case.
		throw new PssInternalException("No validator for parameter " + validatorName);
	}
}
