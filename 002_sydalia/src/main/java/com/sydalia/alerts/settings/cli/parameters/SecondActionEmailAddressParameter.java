/*
 * Email address for a second action, under its own parameter name but validated by the validator
 * registered for the first action's email address.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class SecondActionEmailAddressParameter extends AbstractSimpleCliParameter {

    public static final  String NAME = "second-action-email-address";


	public SecondActionEmailAddressParameter(String originalValue) throws PssInternalException{
		super(SecondActionEmailAddressParameter.NAME, originalValue);
		
	}
	public String getValidatorName(){
		return ActionEmailAddressParameter.NAME;
	}


}
