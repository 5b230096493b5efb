/*
 * Carries the command-line value of the action-inform-mom-snmp-on-level-changing setting;
 * ValidatorsFactory picks its validator by that name, and queries receive the original text.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

public class ActionInformMomSnmpLevelChangingParameter extends AbstractSimpleCliParameter {

    public static final  String NAME = "action-inform-mom-snmp-on-level-changing";


	public ActionInformMomSnmpLevelChangingParameter(String originalValue) throws PssInternalException{
		super(ActionInformMomSnmpLevelChangingParameter.NAME, originalValue);
		
	}
	public String getValidatorName(){
		return ActionInformMomSnmpLevelChangingParameter.NAME;
	}


}
