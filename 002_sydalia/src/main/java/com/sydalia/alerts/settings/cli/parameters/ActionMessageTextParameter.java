/*
 * Carries an action's message text as typed; its validator is picked by its NAME constant, and
 * queries receive the original text unchanged.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class ActionMessageTextParameter extends AbstractSimpleCliParameter {

    public static final  String NAME = "action-program";


	public ActionMessageTextParameter(String originalValue) throws PssInternalException{
		super(ActionMessageTextParameter.NAME, originalValue);
		
	}
	public String getValidatorName(){
		return ActionMessageTextParameter.NAME;
	}


}
