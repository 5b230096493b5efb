/*
 * Carries an action's type as typed on the command line, checked by the validator keyed by its
 * name and passed to queries unchanged.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class ActionTypeParameter extends AbstractSimpleCliParameter {

    public static final  String NAME = "action-type";


	public ActionTypeParameter(String originalValue) throws PssInternalException{
		super(ActionTypeParameter.NAME, originalValue);
		
	}
	public String getValidatorName(){
		return ActionTypeParameter.NAME;
	}


}
