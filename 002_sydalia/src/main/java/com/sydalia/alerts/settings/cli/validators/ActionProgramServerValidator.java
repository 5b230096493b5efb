/*
 * Accepts action-program-server as "instance" or "alerts-focal", ignoring case, and any other
 * value makes the inherited validate throw with both listed. A null value throws
 * NullPointerException at the first equalsIgnoreCase call.
 */
package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.List;

public class ActionProgramServerValidator extends AbstractSingleValueValidator
{
	public static final String INSTANCE = "instance";
	public static final String ALERTS_FOCAL = "alerts-focal";

	public ActionProgramServerValidator(String value)
	{
		super(value);
	}

	protected boolean validateValue(String value) throws PssInternalException
	{
		if (value.equalsIgnoreCase(ALERTS_FOCAL) ||
				value.equalsIgnoreCase(INSTANCE))
		{
			return true;
		}	
		
		return false;

	}

	public String getParameterName()
	{
		return "action-program-server";
	}

	public List<String> getListOfValidValues()
	{
		List<String> rc = new ArrayList<String>();
		rc.add(INSTANCE);
		rc.add(ALERTS_FOCAL);
		return rc;
	}

}
