package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * Repeats on a fixed day number of the month.
 */
public class DTRuleReoccurringMonthlyByMonthDay extends DTRuleReoccurringMonthly {
	protected int monthDay;	// starts from 1
	
	public DTRuleReoccurringMonthlyByMonthDay(Element in) throws PssInternalException {
		super(in);
		monthDay = DTUtils.getSubElementInteger(in,"monthly-month-day");
	}
	
	protected String getRuleType()  {
		return "M";
	}
	
	protected String getAddQueryName()  {
		return "AddRuleReoccuringMontlyByMonthDay";
	}	
	
	protected void updateQueryParms(Parameters parms) throws PssInternalException {
		super.updateQueryParms(parms);
		parms.setParameter(DTUtils.toDBName("monthly-month-day"),monthDay);
	}

	public Element toXML() {
		Element main = super.toXML();
		main.addContent(new Element("monthly-month-day").setText((new Integer(monthDay)).toString()));
		return main;
	}
	
	protected DTTime moveToRequiredMonthDay(DTTime time) {
		// find correct day in month 
		// if we passed this day move to next month and add the extra days
		DTTime next = time.duplicate();
		int currentMonthDay = next.getMonthDay();
		// Example: monthDay 10 on day 15 moves to day 1 of next month plus 9 days, giving day 10.
		if(currentMonthDay > monthDay) {
			// move to next month start, which is day 1, so add one day less
			next.moveToNextMonthStart();
			next.appendDays(monthDay - 1);
		}
		else
			next.appendDays(monthDay - currentMonthDay);
		// a month too short for this day overflows into the following month; step back to its last day
		if(next.getMonthDay() < monthDay)
			next.appendDays(-next.getMonthDay());
		
		return next;
	}
}
