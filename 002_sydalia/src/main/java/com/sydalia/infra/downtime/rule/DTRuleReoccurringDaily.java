/*
 * A rule that repeats every skipDays days at the reoccurring hours. The first period starts at the
 * computed start time, and each following one starts skipDays days after the previous one.
 */
package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class DTRuleReoccurringDaily extends DTRuleReoccurring {
	protected int skipDays;
	
	public DTRuleReoccurringDaily(Element in) throws PssInternalException {
		super(in);
		skipDays = DTUtils.getSubElementInteger(in,"daily-skip-days");
		// A value of at least 1 makes each getNextTime call move forward, so the build loop in the
		// base class ends.
		if(skipDays < 1)
			throw new InfraException(null,"invalid daily-skip-days(" + skipDays + ")");
	}
	
	public Element toXML() {
		Element main = super.toXML();
		main.addContent(new Element("daily-skip-days").setText((new Integer(skipDays)).toString()));
		return main;
	}
	
	protected String getRuleType()  {
		return "D";
	}
	
	protected String getAddQueryName()  {
		return "AddRuleReoccuringDaily";
	}	
	
	protected void updateQueryParms(Parameters parms) throws PssInternalException {
		super.updateQueryParms(parms);

		parms.setParameter(DTUtils.toDBName("daily-skip-days"),skipDays);
	}
	
	/**
	 * No alignment is needed, so the first period starts exactly at the calculated start time.
	 */
	protected DTTime getFirstTime(DTTime fromTime) throws PssInternalException {
		return fromTime.duplicate();	
	}
	
	/**
	 * For example, with skipDays 3, a period starting on the 10th is followed by ones on the 13th,
	 * the 16th and so on.
	 */
	protected DTTime getNextTime(DTTime fromTime) throws PssInternalException {
		DTTime next = fromTime.duplicate();
		next.appendDays(skipDays);
		
		return next;
	}
}
