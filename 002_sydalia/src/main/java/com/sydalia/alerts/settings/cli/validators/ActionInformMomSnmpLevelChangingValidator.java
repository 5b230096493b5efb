/*
 * Accepts action-inform-mom-snmp-on-level-changing only as "true" or "false", ignoring case.
 * "TRUE" passes, while "yes" or null fails without an exception because the literal is the
 * receiver. The failure message lists both values.
 */
package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.List;

public class ActionInformMomSnmpLevelChangingValidator extends AbstractSingleValueValidator
{

	public ActionInformMomSnmpLevelChangingValidator(String originalValue) throws PssInternalException
	{
		super(originalValue);
	}

	protected boolean validateValue(String value) throws PssInternalException
	{
		// Boolean.parseBoolean never fails, so compare against the accepted values directly
		return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
	}

	public String getParameterName()
	{
		return "action-inform-mom-snmp-on-level-changing";
	}

	public List<String> getListOfValidValues()
	{
		List<String> rc = new ArrayList<String>();
		rc.add("true");
		rc.add("false");
		return rc;
	}

}
