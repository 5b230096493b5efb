/*
 * Command-line parameter "filter-instances-by-technology" that passes its raw value to the
 * list-parameter base and reports the same string as its validator name.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class TechnologiesParameter extends AbstractListCliParameter
{

	public static final String NAME = "filter-instances-by-technology";
	
	public TechnologiesParameter(String originalValue) throws PssInternalException
	{
		super("filter-instances-by-technology", originalValue);
	}

	public String getValidatorName()
	{
		return "filter-instances-by-technology";
	}

}
