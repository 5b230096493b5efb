/*
 * Carries an action's email address as typed, checked by the validator registered under its name,
 * and passed to queries unchanged.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class ActionEmailAddressParameter extends AbstractSimpleCliParameter {

    public static final  String NAME = "action-email-address";


	public ActionEmailAddressParameter(String originalValue) throws PssInternalException{
		super(ActionEmailAddressParameter.NAME, originalValue);
		
	}
	public String getValidatorName(){
		return ActionEmailAddressParameter.NAME;
	}


}
