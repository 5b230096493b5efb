/*
 * Holds an action's alert level from the command line and turns it into a level code for queries:
 * "critical" in any case becomes "2", and any other text becomes "1".
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class ActionAlertLevelParameter extends AbstractSimpleCliParameter {
	private static final String NEAR_CRITICAL_ALERT_LEVEL = "1"; 
	private static final String CRITICAL_ALERT_LEVEL = "2";

    public static final  String NAME = "action-alert-level";

	public String getValueForQuery()  throws PssInternalException{
		//critical = 2
		//near critical = 1
		String rc;
		
		if (this.getOriginalValue().equalsIgnoreCase("critical"))
			rc = ActionAlertLevelParameter.CRITICAL_ALERT_LEVEL;
		else
			rc = ActionAlertLevelParameter.NEAR_CRITICAL_ALERT_LEVEL;
		
		return rc;
	}


	public ActionAlertLevelParameter(String originalValue) throws PssInternalException{
		super(ActionAlertLevelParameter.NAME, originalValue);
		
	}
	

	/**
	 * Called from the superclass constructor to pick the validator, so it returns a constant
	 * rather than instance state.
	 */
	public String getValidatorName(){
		return ActionAlertLevelParameter.NAME;
	}


}
