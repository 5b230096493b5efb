package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for comma-separated list arguments. The list is split once, in the constructor, and
 * validated later against subclass-defined valid values.
 */
public abstract class AbstractListValidator extends AbstractValidator
{

	private List<String> m_values;
	
	public AbstractListValidator(String orignalValue)
	{
		m_values = splitList(orignalValue);
	}
	
	public void validate() throws PssInternalException
	{
		// An empty list, from a null or "" argument, is rejected with error 11907.
		if (m_values.size() > 0)
		{
			// Only the first element is checked for "all", compared case-insensitively.
			if (m_values.get(0).equalsIgnoreCase("all"))
			{
				//For all values we don't really need a DB query.
			}
			else 
			{
				String invalidValue = validateValuesExist(m_values);
				// An empty string from validateValuesExist means every value was found.
				if (!invalidValue.equals(""))
				{
					handleError(invalidValue);
				}
			}
		}
		else
		{
			PssInternalException e = new PssInternalException("Invalid " + getValidatorName() + " value. " + getExtendedError());
			e.setErrorNumber(11907);
			e.setParameter("item", getValidatorName());
			throw e;
		}
	}
	
	/**
	 * Reports a single offending value as error 11906, with its name and value as parameters.
	 */
	protected void handleError(String invalidValue) throws PssInternalException
	{
		PssInternalException e = new PssInternalException("Invalid " + getValidatorName()+ " "  + invalidValue + 
				". Verify you entered the " + getValidatorName() + 
				" name exactly as it appears in the screen. If you entered more than value, enter the list seperated by commas.");
    	e.setErrorNumber(11906);
    	e.setParameter("item", getValidatorName());
    	e.setParameter("item_value", invalidValue);
    	throw e;
	}
	
	protected boolean isAllSupported()
	{
		return true;
	}
	
	protected String getExtendedError()
	{
		return "If you entered more than value, enter the list seperated by commas.";
	}
	
	public List<String> getValues() throws PssInternalException
	{
		return m_values;
	}

	/**
	 * The values joined by Utils for use inside a query.
	 */
	public String getListAsStringForQuery() throws PssInternalException
    {
    	return Utils.getStringFromList(m_values,true);
    }
	
	/**
	 * Returns a value in the list that is not valid
	 * @param values the values to check
	 * @return a value from values that is not valid, or an empty string if all are valid
	 */
	protected abstract String validateValuesExist(List<String> values);
	
	/**
	 * Returns the name of the validator for use in error messages
	 * @return the name of the validator
	 */
	protected abstract String getValidatorName();
	
	/**
	 * Splits on commas and trims each element. Splitting stops at the first element equal to
	 * "all", which is kept. For example, "a, b,all,c" gives [a, b, all]. Null or "" gives an empty
	 * list.
	 */
	public static List<String> splitList(String strToSplit)
	{
		List<String> rc = new ArrayList<String>();
		
		if (strToSplit == null || strToSplit.equals(""))
		{
			//nothing to split, return an empty list.
		}
		else 
		{
			String[] tempArr = strToSplit.split(",");
			
			for (int i = 0; i < tempArr.length; i++)
			{
				rc.add(tempArr[i].trim());
				if (tempArr[i].equalsIgnoreCase("all")) //ignore all other values.
				{
					return rc;
				}
				
			}
		}
		
		return rc;
	}
}
