package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTHour;
import com.sydalia.infra.downtime.DTPeriod;
import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.downtime.DtDbActions;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * Base for rules repeating from a start date, with an optional end date, each period lasting from
 * start hour to end hour.
 */
public abstract class DTRuleReoccurring extends DTRule { // reoccuring rule means a period that repeats between a start hour and an end hour
	protected DTHour m_startHour;
	protected DTHour m_endHour;
	protected boolean m_hasEndTime;
	protected DTTime m_endTime;
	
	public DTRuleReoccurring(Element in) throws PssInternalException {
		super(in);
		m_startHour = DTUtils.getSubElementDTHour(in,"reoccuring-start-hour");
		m_endHour = DTUtils.getSubElementDTHour(in,"reoccuring-end-hour");
		
		// An absent or empty end-time means the rule repeats with no end; the DB receives "NULL"
		// for it.
		m_hasEndTime = false;
		String endTimeStr = in.getChildText("end-time");
		if(endTimeStr != null && endTimeStr.length() > 0) {
			m_hasEndTime = true;
			m_endTime = DTUtils.getSubElementDTTime(in,"end-time");
		}
	}
	
	public Element toXML() {
		Element main = super.toXML();
		
		main.addContent(new Element("reoccuring-start-hour").setText(m_startHour.toString(true)));
		main.addContent(new Element("reoccuring-end-hour").setText(m_endHour.toString(true)));
		if(m_hasEndTime)
			main.addContent(new Element("end-time").setText(m_endTime.toDBTime(false)));
		
		return main;
	}

	protected void updateQueryParms(Parameters parms) throws PssInternalException {
		parms.setParameter(DTUtils.toDBName("reoccuring-start-hour"),m_startHour.toString(false));
		parms.setParameter(DTUtils.toDBName("reoccuring-end-hour"),m_endHour.toString(false));
		if(m_hasEndTime) 
			parms.setParameter(DTUtils.toDBName("end-time"),m_endTime.toDBTime(true));
		else 
			parms.setParameter(DTUtils.toDBName("end-time"),"NULL");
	}
	
	/**
	 * Example: untilTime is day 10, end time day 8, so calculation ends at day 9, leaving room for
	 * a period started on day 8 that runs past it.
	 */
	private DTTime getCalcEndTime(DTTime untilTime) {
		// set calculation end time as min(untilTime,m_endTime)
		// and append a day since the last time period might reach past
		// the last time to search for
		DTTime calcEnd = untilTime.duplicate();
		if(m_hasEndTime && calcEnd.after(m_endTime))
			calcEnd = m_endTime.duplicate();
		calcEnd.appendDays(1); 
		
		return calcEnd;
	}
	
	/**
	 * Starts at the later of fromTime and the rule start, shifted by the start hour.
	 */
	public final void buildCalendar(DTTime fromTime, DTTime untilTime) throws PssInternalException {
		// set calculation start time max(fromTime,m_startTime) 
		// and append with reoccuring start hour
		DTTime calcStart = fromTime.duplicate();
		if(calcStart.before(m_startTime)) 
			calcStart = m_startTime.duplicate();		
		calcStart.append(m_startHour);
		
		DTTime calcEnd = getCalcEndTime(untilTime);
				
		reoccuringLoop(true,calcStart,calcEnd);
	}
	
	/**
	 * When fresh, fromTime is moved by history days and the first time comes from getFirstTime;
	 * otherwise fromTime is the last stored period, so generation starts after it.
	 */
	public void reoccuringLoop(boolean fresh, DTTime fromTime, DTTime untilTime) throws PssInternalException {
		DtDbActions db = new DtDbActions(); 
		
		// first time and next time calculations have different methods
		DTTime currentTime;
		if(fresh) {
			// calc first time period start
			fromTime.updateByHistoryDays();		
		
			// add first time
			currentTime = getFirstTime(fromTime);
		}
		else {
			currentTime = getNextTime(fromTime);
		}
						
		// add rest of the times if they are before the until time
		while(currentTime.before(untilTime)) {
			// add current time
			DTPeriod period = new DTPeriod(this,currentTime,getPeriodEnd(currentTime));
			period.addToDB(db);

			// calculate next time
			currentTime = getNextTime(currentTime);
		}
			
		db.invoke();
	}
	
	/**
	 * Period length is end hour minus start hour, e.g. 02:00 to 05:00 gives three hours.
	 */
	public DTTime getPeriodEnd(DTTime periodStartTime) throws PssInternalException {
		DTTime endPeriod = periodStartTime.duplicate();
		
		DTTime diff = m_endHour.substract(m_startHour);
		endPeriod.append(diff);
		
		return endPeriod;
	}
	
	private DTTime getLastTimeFromCalendar() throws PssInternalException {
		Parameters parms = new Parameters();
		parms.setParameter(DTUtils.toDBName("rule-id"),m_ruleId);
		Element result = DTUtils.runQuery("GetLastTimeByRuleId",parms);
		String time = DTUtils.getRowColumn(result,"LAST_TIME");
		// A DB null means no periods stored yet for this rule.
		if(DTUtils.isDBNull(time))
			return null;
		
		DTTime t = new DTTime(time);
		return t;
	}		
	
	public void updateCalendar(DTTime toTime) throws PssInternalException {
		// get last time
		DTTime lastTime = getLastTimeFromCalendar();
		
		// if this is the first time to update calendar then perform build
		if(lastTime == null) {
			buildAllCalendar(toTime);
			return;
		}
		
		// set calculation end time 
		DTTime calcEnd = getCalcEndTime(getBuildMaxTime(toTime));
		
		reoccuringLoop(false,lastTime,calcEnd);
	}
	
	protected abstract DTTime getFirstTime(DTTime fromTime) throws PssInternalException;
	
	protected abstract DTTime getNextTime(DTTime fromTime) throws PssInternalException;
	
	public void updateOffest(DTTime offset) throws PssInternalException {
		m_startTime.append(offset);
		if(m_hasEndTime)
			m_endTime.append(offset);
		m_startHour.append(offset);
		m_endHour.append(offset);
	}	
}
