/*
 * List parameter selecting metric sets; isMetricGroupInRequest answers true for any group when the
 * value is 'all', and otherwise only for an exact, case-sensitive member of the validated list.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class MetricGroupsParameter extends AbstractListCliParameter {

    public static final  String NAME = "metric-set";


	public MetricGroupsParameter(String originalValue) throws PssInternalException{
		super(MetricGroupsParameter.NAME, originalValue);
		
	}
	public String getValidatorName(){
		return MetricGroupsParameter.NAME;
	}

	public boolean isMetricGroupInRequest(String metricGroup) throws PssInternalException {
		boolean rc;
		if (this.getAllIndication().equals("1")) {
			rc = true;
		}else {
			rc = this.getValues().contains(metricGroup);
		}
		return rc;
	}
 



}
