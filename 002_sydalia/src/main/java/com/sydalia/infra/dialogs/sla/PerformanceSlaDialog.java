package com.sydalia.infra.dialogs.sla;

import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Document;
import org.jdom.Element;

/**
 *  Performance SLA dialog representation.
 * 
 */
public class PerformanceSlaDialog extends SlaDialog implements ServerClassInterface {

	/**
	 * The Service Id.
	 */
	public static final String SERVICE_ID = "in-performance-sla";

	/**
	 * Constructor for PerformanceSlaDialog.
	 */
	public PerformanceSlaDialog() {
		super();
		// Every delete, insert and update query is named, so this dialog supports the full rule
		// life cycle that the availability dialog leaves out.
		deleteDefPDQ = new String[] { "IS-delete-sla" };
		deleteRuleByDefIdPDQ = "IS-delete-sla-rule-by-def-id";
		deleteRuleByRuleIdPDQ = "IS-delete-sla-rule-by-rule-id";
		getDefListPDQ = "IS-sla-definitions-list";
		getRulesListPDQ = "IS-sla-rules-list";
		insertDefPDQ = new String[] { "IS-sla-set-def" };
		insertRulePDQ = "IS-sla-set-rule";
		updateDefPDQ = new String[] { "IS-sla-def-update" };
		updateRulePDQ = "IS-sla-rule-update";
		predefinedFileName = "in_sla_predefined_queries.xml";
		loggerName = "com.sydalia.dialogs";
	}

	/**
	 * Updates SLAs for groups. This method is unique for Performance dialog.
	 * @param changes		changes in the form of JDOM document, to parse.
	 * @return 				status in the form of JDOM document.
	 * @exception PssInternalException	when unexpected error occurs.
	 */
	public Document setDefinition(Element changes) throws PssInternalException {
		// Rule parameters are adjusted before the base class saves the definition, so the stored
		// rules already carry the values this step adds.
		handleRulesRegExp(changes);
		return super.setDefinition(changes);
	}
}
