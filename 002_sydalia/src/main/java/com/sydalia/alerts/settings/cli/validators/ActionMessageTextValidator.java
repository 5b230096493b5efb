/*
 * Accepts any value under the parameter name "action-program". validateValue always returns true,
 * so validate never throws and the null list of valid values is never used.
 */
package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;

public class ActionMessageTextValidator extends AbstractSingleValueValidator
{
	public ActionMessageTextValidator(String originalValue)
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
