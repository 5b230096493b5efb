/*
 * Checks action-email-address against EMAIL_PATTERN. getExtendedError is overridden because there
 * is no list of valid values.
 */
package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActionEmailAddressValidator extends AbstractSingleValueValidator
{
	public static final Pattern EMAIL_PATTERN = Pattern.compile(".+@.+\\.[a-z]+");
	
	public ActionEmailAddressValidator(String originalValue)
			throws PssInternalException
	{
		super(originalValue);
	}

	protected boolean validateValue(String value) throws PssInternalException
	{
		
		Matcher m = EMAIL_PATTERN.matcher(value);
		return m.matches();
	}

	public String getParameterName()
	{
		return "action-email-address";
	}

	protected String getExtendedError()
	{
		return "Verify you entered a valid email address in " + getParameterName();
	}

	public List<String> getListOfValidValues()
	{
		return null;
	}

}
