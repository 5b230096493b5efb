/*
 * Schedules a downtime rule that recurs on chosen weekdays, every skipWeeks weeks. The constructor
 * reads the skip count and weekday mask from XML, and toXML and updateQueryParms write the same
 * two values back out under XML and database parameter names. getFirstTime and getNextTime are the
 * scheduling steps. Both scan forward day by day through moveToRequiredDay until the mask accepts
 * a day, and getNextTime jumps ahead whole weeks when that scan wraps into a new week.
 */
package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.downtime.DTWeekDaysMask;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class DTRuleReoccurringWeekly extends DTRuleReoccurring
{
    protected int skipWeeks;
    protected DTWeekDaysMask daysMask;

    public DTRuleReoccurringWeekly( Element in ) throws PssInternalException
    {
       super( in );

       skipWeeks = DTUtils.getSubElementInteger(in, "weekly-skip-weeks");      

       // The nested week-days element wins; the older weekly-days-mask string is read only when
       // that element is absent.
       Element weekDaysElement = in.getChild("week-days");
       if( weekDaysElement != null )
       {
           daysMask = new DTWeekDaysMask(weekDaysElement);
       }
       else
       {
           // For backward compatibility
           String mask = DTUtils.getSubElementString(in, "weekly-days-mask");
           daysMask = new DTWeekDaysMask(mask);
       }
    }

    public Element toXML()
    {
        Element main = super.toXML();

        main.addContent(new Element("weekly-skip-weeks"). 
                setText(new Integer(skipWeeks).toString()));
        main.addContent(daysMask.toXML());

        return main;
    }

    protected String getRuleType()
    {
        return("W");    
    }

    protected String getAddQueryName()
    {
        return("AddRuleReoccuringWeekly");
    }

    protected void updateQueryParms( Parameters parms ) 
        throws PssInternalException
    {
        super.updateQueryParms( parms );

        parms.setParameter(DTUtils.toDBName("weekly-skip-weeks"), 
                new Integer(skipWeeks).toString());
        parms.setParameter(DTUtils.toDBName("weekly-days-mask"), daysMask.toString());
    }

    private boolean dayOkByMask( DTTime time )
    {
        int day = time.getWeekDay();
	return(daysMask.dayIsSet(day));
    }   

    /**
     * Works on a copy so the caller's time is not moved, and returns the input day unchanged when
     * it already matches the mask.
     */
    private DTTime moveToRequiredDay( DTTime time )
    {
        DTTime next = time.duplicate();    
        while( dayOkByMask(next) == false )
        {
            // Keep on adding day until weekday matches
            next.appendDays(1);
        }
        return( next );
    }

    protected DTTime getFirstTime( DTTime fromTime ) throws PssInternalException
    {
        DTTime first = fromTime.duplicate();
        DTTime next = moveToRequiredDay(first);
        return(next);
    }

    /**
     * The scan starts from the day after fromTime, so fromTime itself is never returned again as
     * the next occurrence.
     */
    protected DTTime getNextTime( DTTime fromTime ) throws PssInternalException
    {
        // Move to the next valid day
        DTTime start = fromTime.duplicate();
        start.appendDays(1);
        DTTime next = moveToRequiredDay(start);

        // Check of we have moved to the next week day
        if( (next.getWeekDay() <= fromTime.getWeekDay()) &&
            (skipWeeks > 1) )
        {
            // We have skipped to the next week, so do the following:
            // - Move to the first day in the week
            // - Add skip-weeks number of weeks
            // - And find the first valid day
            start.appendDays(-1 - fromTime.getWeekDay());
            start.appendDays(skipWeeks * 7);
            next = moveToRequiredDay(start);
        }
                                                
        return( next );
    }

}
