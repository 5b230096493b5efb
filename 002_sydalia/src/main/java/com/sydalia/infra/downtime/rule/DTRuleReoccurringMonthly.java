/*
 * Base for rules that repeat every skipMonths months. A subclass chooses the target day within a
 * month through moveToRequiredMonthDay, and this class advances from month to month. The first
 * period may fall in the starting month, while each following period comes at least one month
 * later.
 */
package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public abstract class DTRuleReoccurringMonthly extends DTRuleReoccurring {
	protected int skipMonths;	
	
	public DTRuleReoccurringMonthly(Element in) throws PssInternalException {
		super(in);
		skipMonths = DTUtils.getSubElementInteger(in,"monthly-skip-months");
		// Values below 1 are rejected, so getNextTime always moves forward at least one month.
		if(skipMonths < 1)
			throw new InfraException(null,"invalid monthly-skip-months(" + skipMonths + ")");
	}
	
	protected void updateQueryParms(Parameters parms) throws PssInternalException {
		super.updateQueryParms(parms);
		parms.setParameter(DTUtils.toDBName("monthly-skip-months"),skipMonths);
	}	
	
	public Element toXML() {
		Element main = super.toXML();
		main.addContent(new Element("monthly-skip-months").setText((new Integer(skipMonths)).toString()));
		return main;
	}

	protected abstract DTTime moveToRequiredMonthDay(DTTime time);
	
	/**
	 * Only the day is aligned here; the first period can therefore still fall in the month of
	 * fromTime.
	 */
	protected final DTTime getFirstTime(DTTime fromTime) throws PssInternalException {
		// move DTTime to the required day of the first month
		DTTime first = fromTime.duplicate();		
		DTTime next = moveToRequiredMonthDay(first);
		
		return next;
	}
	
	/**
	 * For example, with skipMonths 2 and a period on March 15, the loop moves to April's start and
	 * then May's start, and the subclass then chooses the required day in May.
	 */
	protected final DTTime getNextTime(DTTime fromTime) throws PssInternalException {		
		DTTime start = fromTime.duplicate();		
		
		// skip correct number of months
		for(int currMonth = 0; currMonth < skipMonths; currMonth++)
			start.moveToNextMonthStart();
		
		DTTime next = moveToRequiredMonthDay(start);
		
		return next;
	}	
}
