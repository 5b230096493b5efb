/*
 * Alert level for a second action, checked by the first action's level validator; it keeps the
 * inherited getValueForQuery, so queries get the text as typed.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class SecondActionAlertLevelParameter extends AbstractSimpleCliParameter {

    public static final  String NAME = "second-action-alert-level";


	public SecondActionAlertLevelParameter(String originalValue) throws PssInternalException{
		super(SecondActionAlertLevelParameter.NAME, originalValue);
		
	}
	public String getValidatorName(){
		return ActionAlertLevelParameter.NAME;
	}


}
