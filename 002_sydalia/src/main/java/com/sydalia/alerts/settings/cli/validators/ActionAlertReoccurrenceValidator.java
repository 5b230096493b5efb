/*
 * Accepts action-alert-reoccurrence only as a positive int: "3" passes, while "0", "-2", "abc",
 * null or a number beyond int range fail.
 */
package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;

public class ActionAlertReoccurrenceValidator extends AbstractSingleValueValidator
{
	public ActionAlertReoccurrenceValidator(String originalValue)
			throws PssInternalException
	{
		super(originalValue);
	}

	protected boolean validateValue(String value) throws PssInternalException
	{
		try
		{
			int intValue = Integer.parseInt(value);
			if (intValue > 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			// parseInt throws NumberFormatException on non-numbers, on null and on overflow, and
			// each of these counts as rejection.
			return false;
		}
		
	}

	public String getParameterName()
	{
		return "action-alert-reoccurrence";
	}

	/**
	 * Overridden because getListOfValidValues returns null, so the default hint has no list to
	 * show.
	 */
	protected String getExtendedError()
	{
		return "Verify you entered a positive integer in action-alert-reoccurrence"; 
	}

	public List<String> getListOfValidValues()
	{
		return null;
	}

}
