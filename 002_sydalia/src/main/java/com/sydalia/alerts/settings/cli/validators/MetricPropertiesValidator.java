package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;

/**
 * The values form a fixed set, checked without any database access.
 */
public class MetricPropertiesValidator extends AbstractListValidator
{

	public MetricPropertiesValidator(String orignalValue) throws PssInternalException
	{
		super(orignalValue);
	}

	protected String validateValuesExist(List<String> values)
	{
		String rc = "";
		// Reports the last value that is not scheduling, thresholds or actions, ignoring case.
		for (String value: values)
		{
			//metric properties is not a value from the DB, so we need our own validation.
			if (!value.equalsIgnoreCase("scheduling") &&
					!value.equalsIgnoreCase("thresholds") &&
					!value.equalsIgnoreCase("actions"))
			{
				rc = value;
			}
		}
		return rc;
	}

	protected String getValidatorName()
	{
		return "metric-properties";
	}

	
}
