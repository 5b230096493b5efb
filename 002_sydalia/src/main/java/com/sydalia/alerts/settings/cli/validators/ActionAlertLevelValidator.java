/*
 * Accepts action-alert-level as "critical" or "near-critical", compared ignoring case, so
 * "Critical" passes. Any other value makes the inherited validate throw, and the message lists
 * both names.
 */
package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.List;

public class ActionAlertLevelValidator extends AbstractSingleValueValidator
{
	public static final String NEAR_CRITICAL_ALERT_LEVEL_NAME = "near-critical";
	public static final String CRITICAL_ALERT_LEVEL_NAME = "critical";

	public ActionAlertLevelValidator(String value)
	{
		super(value);
	}

	protected boolean validateValue(String value) throws PssInternalException
	{
		// A null value throws NullPointerException here, because equalsIgnoreCase is called on the
		// value itself.
		if (value.equalsIgnoreCase(CRITICAL_ALERT_LEVEL_NAME) ||
				value.equalsIgnoreCase(NEAR_CRITICAL_ALERT_LEVEL_NAME))
		{
			return true;
		}	
		
		return false;

	}

	public String getParameterName()
	{
		return "action-alert-level";
	}

	public List<String> getListOfValidValues()
	{
		List<String> rc = new ArrayList<String>();
		rc.add(NEAR_CRITICAL_ALERT_LEVEL_NAME);
		rc.add(CRITICAL_ALERT_LEVEL_NAME);
		return rc;
	}

}
