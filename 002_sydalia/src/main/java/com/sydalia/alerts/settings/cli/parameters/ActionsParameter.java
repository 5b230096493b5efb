/*
 * List parameter naming action types, with the six known action codes available both as a quoted
 * comma-separated string and as a list.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.List;

public class ActionsParameter extends AbstractListCliParameter {

    public static final  String NAME = "action-types";
    public static final  String ALL_ACTIONS ="'MOM','SNMP','MAIL','PF_PROGRAM','PP_PROGRAM','MSGBOX'";


	public ActionsParameter(String originalValue) throws PssInternalException{
		super(ActionsParameter.NAME, originalValue);
		
	}
	public String getValidatorName(){
		return ActionsParameter.NAME;
	}

    /**
     * Builds a new modifiable list on each call, so callers may change it freely; its order
     * differs from ALL_ACTIONS.
     */
    public static List<String> getAllActions(){
        List<String> allActions = new ArrayList<String>();
        allActions.add("MOM");
        allActions.add("MAIL");
        allActions.add("SNMP");
        allActions.add("MSGBOX");
        allActions.add("PP_PROGRAM");
        allActions.add("PF_PROGRAM");
        return allActions;
    }

}
