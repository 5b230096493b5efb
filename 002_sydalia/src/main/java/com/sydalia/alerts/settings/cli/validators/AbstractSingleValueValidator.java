/*
 * Base for validators of a single command-line value. The constructor stores the raw value, and
 * validate passes it to the subclass's validateValue. On false, validate throws a
 * PssInternalException numbered 11908 that carries the parameter name and the value. The message
 * ends with getExtendedError, which by default lists getListOfValidValues, so a subclass returning
 * null there must override getExtendedError or never reject a value.
 */
package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;

public abstract class AbstractSingleValueValidator extends AbstractValidator
{
	
	private String m_value;
	
	public AbstractSingleValueValidator(String value)
	{
		m_value = value;
	}
	
	public abstract String getParameterName();
	
	public abstract List<String> getListOfValidValues();

	public void validate() throws PssInternalException
	{
		String value = getValue();
		boolean rc = validateValue(value);
		if (!rc)
		{
			PssInternalException e = new PssInternalException("Invalid " + getParameterName() + " " + value + ". " + getExtendedError());
        	e.setErrorNumber(11908);
        	e.setParameter("item", getParameterName());
        	e.setParameter("item_value", value);
        	throw e;
		}
	}
	
	protected String getExtendedError()
	{
		return "Verify you entered the " + getParameterName() + " name exactly as it appears in the screen.\n" + 
		"Valid values are:\n" + Utils.getStringFromList(getListOfValidValues(),true);
	}
	
	protected abstract boolean validateValue(String value) throws PssInternalException;
	
	public String getValue()
	{
		return m_value;
	}


}
