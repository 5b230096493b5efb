/*
 * List parameter that filters instances by environment; its values and query string come from the
 * list validator keyed by its name, after validate.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class EnvironmentsParameter extends AbstractListCliParameter {

    public static final  String NAME = "filter-instances-by-environment";


	public EnvironmentsParameter(String originalValue) throws PssInternalException{
		super(EnvironmentsParameter.NAME, originalValue);
		
	}
	public String getValidatorName(){
		return EnvironmentsParameter.NAME;
	}


}
