package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class SecondActionEmailAddressParameter extends AbstractSimpleCliParameter {

    /**
     * The name string contains "email-content" even though the validator is chosen by
     * ActionEmailAddressParameter.NAME.
     */
    public static final  String NAME = "second-action-email-content";


	public SecondActionEmailAddressParameter(String originalValue) throws PssInternalException{
		super(SecondActionEmailAddressParameter.NAME, originalValue);
		
	}
	/**
	 * Reuses the first action's name to get the same validator as ActionEmailAddressParameter.
	 */
	public String getValidatorName(){
		return ActionEmailAddressParameter.NAME;
	}


}
