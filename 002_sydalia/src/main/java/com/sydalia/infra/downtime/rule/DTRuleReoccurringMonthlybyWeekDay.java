package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.downtime.DTWeekDay;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * Repeats on the nth given weekday of a month; week number 5 means the last such weekday.
 */
public class DTRuleReoccurringMonthlybyWeekDay extends DTRuleReoccurringMonthly {
	protected int weekNumber;	// 1 - first week, 5 last week. etc...
	protected DTWeekDay weekDay;  
	
	public DTRuleReoccurringMonthlybyWeekDay(Element in) throws PssInternalException {
		super(in);
		weekNumber = DTUtils.getSubElementInteger(in,"monthly-week-number");
		// Only 1 to 5 are accepted; 5 selects the last occurrence method.
		if(weekNumber < 1 || weekNumber > 5)
			throw new InfraException(null,"invalid monthly-week-number(" + weekNumber + ")");
		weekDay = DTUtils.getSubElementDTWeekDay(in,"monthly-start-weekday");		
	}
	
	protected String getRuleType()  {
		return "M";
	}
	
	protected String getAddQueryName()  {
		return "AddRuleReoccuringMontlyByWeekDay";
	}	
	
	protected void updateQueryParms(Parameters parms) throws PssInternalException {
		super.updateQueryParms(parms);
		parms.setParameter(DTUtils.toDBName("monthly-week-number"),weekNumber);
		parms.setParameter(DTUtils.toDBName("monthly-start-weekday"),weekDay.toDBString());
	}
	
	public Element toXML() {
		Element main = super.toXML();
		main.addContent(new Element("monthly-week-number").setText((new Integer(weekNumber)).toString()));
		main.addContent(new Element("monthly-start-weekday").setText(weekDay.toString()));
		return main;
	}
	
	/**
	 * Changes next in place; recursion stops once the found day is not before the original time.
	 */
	private void lastWeekHandle(DTTime next) {
		// find the last matching week day of the month; if it is before 
		// the original time move to the next month and invoke last week again 
		DTTime original = next.duplicate();

		// find last week day
		next.moveToNextMonthStart();
		// Stepping back one day from next month start gives this month's last day; the loop then
		// walks back to the weekday.
		next.appendDays(-1);
		while(next.getWeekDay() != weekDay.getDay()) 
			next.appendDays(-1);
		
		// check that current date matches
		if(next.before(original)) {
			next.moveToNextMonthStart();
			lastWeekHandle(next);	
		}
	}

	/**
	 * Changes next in place; counts matching weekdays from day 1 until weekNumber is reached.
	 */
	private void normalWeekHandle(DTTime next) {
		// move to the correct week number with the correct week day;
		// if it is before the original time move to the next month and try again
		DTTime original = next.duplicate();
		
		// move to the last day of the previous month
		next.appendDays(- next.getMonthDay());
		
		int passedDays = 0;
		while(passedDays < weekNumber) {
			next.appendDays(1);
			if(next.getWeekDay() == weekDay.getDay()) 
				passedDays++;
		}
		
		// check that the found day is not before the original time
		if(next.before(original)) {
			next.moveToNextMonthStart();
			normalWeekHandle(next);
		}
	}
	
	protected DTTime moveToRequiredMonthDay(DTTime time) {
		DTTime next = time.duplicate();

		// if week number is last use last method else use normal
		if(weekNumber != 5)
			normalWeekHandle(next);
		else
			lastWeekHandle(next);

		return next;
	}
}
