/*
 * Carries the server on which an action's program runs, as typed; it is validated by the validator
 * keyed by its name and passed to queries unchanged.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class ActionProgramServerParameter extends AbstractSimpleCliParameter {

    public static final  String NAME = "action-program-server";


	public ActionProgramServerParameter(String originalValue) throws PssInternalException{
		super(ActionProgramServerParameter.NAME, originalValue);
		
	}
	public String getValidatorName(){
		return ActionProgramServerParameter.NAME;
	}


}
