/*
 * Accepts any action-email-content value. validateValue always returns true, so validate never
 * throws and the null list of valid values is never formatted.
 */
package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;

public class ActionEmailContentValidator extends AbstractSingleValueValidator
{
	public ActionEmailContentValidator(String originalValue)
			throws PssInternalException
	{
		super(originalValue);
	}

	protected boolean validateValue(String value) throws PssInternalException
	{
		return true;
	}

	public String getParameterName()
	{
		return "action-email-content";
	}

	
	public List<String> getListOfValidValues()
	{
		return null;
	}

}
