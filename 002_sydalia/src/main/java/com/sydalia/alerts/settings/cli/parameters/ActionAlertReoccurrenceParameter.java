/*
 * Holds the command-line text of an action's alert reoccurrence setting; its name is also the key
 * ValidatorsFactory uses to pick the validator that validate runs.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class ActionAlertReoccurrenceParameter extends AbstractSimpleCliParameter {

    public static final  String NAME = "action-alert-reoccurrence";


	public ActionAlertReoccurrenceParameter(String originalValue) throws PssInternalException{
		super(ActionAlertReoccurrenceParameter.NAME, originalValue);
		
	}
	public String getValidatorName(){
		return ActionAlertReoccurrenceParameter.NAME;
	}


}
