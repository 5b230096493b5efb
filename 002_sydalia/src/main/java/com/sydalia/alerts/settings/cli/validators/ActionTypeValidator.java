/*
 * Accepts one action-type from mail, snmp, program, message and mom. The static
 * validateActionExist is also used by ActionsValidator for each list item. It trims the input,
 * passes it through EnhancedString.lower and compares the result with lowercase literals. A null
 * action throws NullPointerException at trim.
 */
package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.ArrayList;
import java.util.List;

public class ActionTypeValidator extends AbstractSingleValueValidator
{

	public ActionTypeValidator(String value)
	{
		super(value);
	}

	protected boolean validateValue(String value) throws PssInternalException
	{
		return validateActionExist(value);
	}
	
	public static boolean validateActionExist(String action)
	{
		boolean rc = false;
		action = EnhancedString.lower(action.trim());
		
    	if (action.equals("mail") || action.equals("snmp") || action.equals("program") || action.equals("message") || action.equals("mom"))
    	{
    		rc = true;
    	}
    	return rc;
	}

	public String getParameterName()
	{
		return "action-type";
	}

	public List<String> getListOfValidValues()
	{
		// These upper-case spellings only appear in the error message; matching happens in
		// validateActionExist.
		List<String> rc = new ArrayList<String>();
		rc.add("MAIL");
		rc.add("SNMP");
		rc.add("PROGRAM");
		rc.add("MESSAGE");
		rc.add("MOM");
		return rc;
	}

}
