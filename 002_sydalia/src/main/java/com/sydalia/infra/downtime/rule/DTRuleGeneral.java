package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
  * A general rule is one whose actual type is unknown. The type specific
  * methods do nothing and updating the offset is not supported; it is
  * used to delete a rule from the DB and synchronize it.
  */

public class DTRuleGeneral extends DTRule {
	/**
	 * The true flag marks a general rule for the base constructor, unlike typed rules.
	 */
	public DTRuleGeneral(Element in) throws PssInternalException {
		super(in,true);
	}
	
	/**
	 * No periods are generated, since the rule type is unknown.
	 */
	public void buildCalendar(DTTime fromTime, DTTime untilTime) {
		return;
	}
	
	protected String getRuleType()  {
		return null;
	}
	
	protected String getAddQueryName()  {
		return null;
	}
	
	protected void updateQueryParms(Parameters parms) {
	}	
	
	public void updateCalendar(DTTime toTime) throws PssInternalException {
	}
	
	/**
	 * Offsets cannot be applied without knowing the type specific times.
	 */
	public void updateOffest(DTTime offset) throws PssInternalException {
		throw new InfraException(null,"not supported");
	}
}
