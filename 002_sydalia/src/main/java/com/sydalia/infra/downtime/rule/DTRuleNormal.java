/*
 * A one-off downtime rule covering a single period from its start time to its end time. The
 * calendar build writes that single period, and later calendar updates add nothing.
 */
package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTPeriod;
import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class DTRuleNormal extends DTRule {	// normal rule means start time to end time

	protected DTTime m_endTime;
	
	public DTRuleNormal(Element in) throws PssInternalException {
		super(in);
		m_endTime = DTUtils.getSubElementDTTime(in,"end-time");
	}
	
	public Element toXML() {
		Element main = super.toXML();
		main.addContent(new Element("end-time").setText(m_endTime.toDBTime(false)));
		return main;
	}
	
	protected String getRuleType()  {
		// An empty string, unlike "D" or "M" for the reoccurring rules, marks a normal rule type.
		return "";
	}
	
	protected String getAddQueryName()  {
		return "AddRuleNormal";
	}
	
	protected void updateQueryParms(Parameters parms) throws PssInternalException {
		parms.setParameter(DTUtils.toDBName("end-time"),m_endTime.toDBTime(false));
	}	
	
	/**
	 * The window arguments are ignored, and exactly one period from start to end is stored,
	 * whatever the requested range.
	 */
	public void buildCalendar(DTTime fromTime, DTTime untilTime) throws PssInternalException {		
		DTPeriod period = new DTPeriod(this,m_startTime,m_endTime);
		period.addToDB();
	}
	
	public void updateCalendar(DTTime toTime) throws PssInternalException {
		// the single period is added when the calendar is built
	}
	
	/**
	 * Both ends move by the same offset, so the period's length stays the same.
	 */
	public void updateOffest(DTTime offset) throws PssInternalException {
		m_startTime.append(offset);
		m_endTime.append(offset);		
	}
}
