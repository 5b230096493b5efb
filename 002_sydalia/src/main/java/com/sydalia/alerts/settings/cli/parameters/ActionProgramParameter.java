/*
 * Carries the program an action runs, as typed, checked by the validator keyed by its name and
 * passed to queries unchanged.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class ActionProgramParameter extends AbstractSimpleCliParameter {

    public static final  String NAME = "action-program";


	public ActionProgramParameter(String originalValue) throws PssInternalException{
		super(ActionProgramParameter.NAME, originalValue);
		
	}
	public String getValidatorName(){
		return ActionProgramParameter.NAME;
	}


}
