/*
 * Configures the SLA dialog for availability SLAs, setting only a definition-list query and one
 * update query and leaving every delete, insert and rule query null.
 */
package com.sydalia.infra.dialogs.sla;

import com.sydalia.shared.util.communication.ServerClassInterface;

/**
 *  Availability SLA dialog representation.
 * 
 */
public class AvailabilitySlaDialog extends SlaDialog implements ServerClassInterface {

	/**
	 * The Service ID.
	 */
	public static final String SERVICE_ID = "in-availability-sla";

	/**
	 * Constructor for AvailabilitySlaDialog.
	 */
	public AvailabilitySlaDialog() {
		super();
		deleteDefPDQ = null;
		deleteRuleByDefIdPDQ = null;
		deleteRuleByRuleIdPDQ = null;
		getDefListPDQ = "get-avl-slas-by-technology";
		getRulesListPDQ = null;
		insertDefPDQ = null;
		insertRulePDQ = null;
		updateDefPDQ = new String[] { "update-avl-sla" };
		updateRulePDQ = null;
		predefinedFileName = "in_sla_predefined_queries.xml";
		loggerName = "com.sydalia.dialogs";
	}

	/**
	 * @see com.sydalia.infra.dialogs.sla.SlaDialog#hasRules()
	 */
	protected boolean hasRules() {
		// No rules, which is consistent with the null rule query names set in the constructor.
		return false;
	}

}
