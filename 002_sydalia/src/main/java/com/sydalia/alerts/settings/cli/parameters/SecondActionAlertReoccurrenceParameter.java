/*
 * Reoccurrence setting for a second action; it has its own parameter name but uses the first
 * action's validator key, so both values follow the same rules.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class SecondActionAlertReoccurrenceParameter extends AbstractSimpleCliParameter {

    public static final  String NAME = "second-action-alert-reoccurrence";


	public SecondActionAlertReoccurrenceParameter(String originalValue) throws PssInternalException{
		super(SecondActionAlertReoccurrenceParameter.NAME, originalValue);
		
	}
	public String getValidatorName(){
		return ActionAlertReoccurrenceParameter.NAME;
	}


}
