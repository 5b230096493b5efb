/*
 * Carries an action's email content as typed; the validator keyed by its name checks it, and
 * queries get the text unchanged.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class ActionEmailContentParameter extends AbstractSimpleCliParameter {

    public static final  String NAME = "action-email-content";


	public ActionEmailContentParameter(String originalValue) throws PssInternalException{
		super(ActionEmailContentParameter.NAME, originalValue);
		
	}
	public String getValidatorName(){
		return ActionEmailContentParameter.NAME;
	}


}
