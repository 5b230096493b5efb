/*
 * Checks each comma-split action with ActionTypeValidator.validateActionExist and returns the
 * first unknown one: for [mail, fax, pager] it reports fax.
 */
package com.sydalia.alerts.settings.cli.validators;

import java.util.List;

public class ActionsValidator extends AbstractListValidator
{
	public ActionsValidator(String orignalValue)
	{
		super(orignalValue);
	}

	protected String getValidatorName()
	{
		return "action type";
	}

	protected String validateValuesExist(List<String> tempActions)
	{
		String rc = "";
		for (String tempAction : tempActions)
	    {
	    	if(!ActionTypeValidator.validateActionExist(tempAction))
	    	{
	    		rc = tempAction;
	    		break;
	    	}
	    }
		return rc;
	}

}
