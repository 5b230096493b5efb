/*
 * Accepts any action-program value. Because validateValue always returns true, validate never
 * throws and the null list of valid values is never formatted.
 */
package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;

public class ActionProgramValidator extends AbstractSingleValueValidator
{
	public ActionProgramValidator(String originalValue)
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
		return "action-program";
	}

	
	public List<String> getListOfValidValues()
	{
		return null;
	}

}
