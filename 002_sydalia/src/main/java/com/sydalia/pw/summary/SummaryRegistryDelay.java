/*
 * Holds four summary delay values (hourly, daily, weekly and monthly), read once per process from
 * the registry. getInstance builds the single instance lazily. Its private constructor sends one
 * registry request with a get for each value, turns each answering rowset into Properties through
 * SummaryRegistryHelper and parses the matching entry as an int. The values live in static fields,
 * so the getters return whatever that one construction stored.
 */
package com.sydalia.pw.summary;

import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;

import java.util.Properties;

/**
 *
* Get registry information.
* This class is being operated as a singleton, so in each process
* the registry will only be checked once
* 
*/
public class SummaryRegistryDelay
{
//  Attributes

// Singleton variables
    private static SummaryRegistryDelay singleTon = null;
    private static boolean isSet = false;
    /**
     * Lock object for getInstance, filled lazily with SummaryRegistryDelay.class.
     */
    private static Class summaryRegistryDelayClass;

    private static final String REGISTRY_HOUR_DELAY = "registry/products/pw/summary/hours-delay/hourly-hour-delay";
    private static final String HOUR_DELAY = "hourly-hour-delay";

    private static final String REGISTRY_DAY_DELAY = "registry/products/pw/summary/hours-delay/daily-hour-delay";
    private static final String DAY_DELAY = "daily-hour-delay";

    private static final String REGISTRY_WEEK_DELAY = "registry/products/pw/summary/hours-delay/weekly-hour-delay";
    private static final String WEEK_DELAY = "weekly-hour-delay";

    private static final String REGISTRY_MONTH_DELAY = "registry/products/pw/summary/hours-delay/monthly-hour-delay";
    private static final String MONTH_DELAY = "monthly-hour-delay";

    /**
     * A delay stays 0 when its key is absent from a successful response.
     */
    private static int hourDelay  = 0;
    private static int dayDelay   = 0;
    private static int weekDelay  = 0;
    private static int monthDelay = 0;

//  Methods

    /**
     * Constructor
     */
    private SummaryRegistryDelay()
    {
        try
        {
            // build and send a registry request
            RegistryRequestBuilder rqb =
                    new RegistryRequestBuilder( 1 );
            // Ids 2 to 5 are matched against the rowset id attribute when the response is split up
            // below.
            rqb.addGet(2, REGISTRY_HOUR_DELAY);
            rqb.addGet(3, REGISTRY_DAY_DELAY);
            rqb.addGet(4, REGISTRY_WEEK_DELAY);
            rqb.addGet(5, REGISTRY_MONTH_DELAY);
            RegistryResponseHandler rh =
                    rqb.sendRequestToFocal();

            // Keys are the dotted paths of the leaf tags under the rowset, so each delay tag must
            // sit directly under it. If no rowset has the id, the helper returns null and p.get
            // throws into the catch.
            Properties p = SummaryRegistryHelper.transformResponseToProerties(rh, 2);
            if (null != p.get(HOUR_DELAY))
            {
                hourDelay = Integer.parseInt(((String)p.get(HOUR_DELAY)));
            }
            p = SummaryRegistryHelper.transformResponseToProerties(rh, 3);
            if (null != p.get(DAY_DELAY))
            {
                dayDelay = Integer.parseInt(((String)p.get(DAY_DELAY)));
            }
            p = SummaryRegistryHelper.transformResponseToProerties(rh, 4);
            if (null != p.get(WEEK_DELAY))
            {
                weekDelay = Integer.parseInt(((String)p.get(WEEK_DELAY)));
            }
            p = SummaryRegistryHelper.transformResponseToProerties(rh, 5);
            if (null != p.get(MONTH_DELAY))
            {
                monthDelay = Integer.parseInt(((String)p.get(MONTH_DELAY)));
            }

        }
        catch (Exception rge)
        {
            // Any failure resets all four values, including ones already parsed: an hourly value
            // of 2 followed by a non-numeric daily value ends as 0, 4, 4, 4.
            hourDelay = 0;
            dayDelay = 4;
            weekDelay = 4;
            monthDelay = 4;
        }
    }


    public static SummaryRegistryDelay getInstance()
    {
        if (!isSet)
        {
            Class c = summaryRegistryDelayClass;
            if (c == null) {
                // The component type of a SummaryRegistryDelay array is
                // SummaryRegistryDelay.class, which is cached here for later calls.
                c = new SummaryRegistryDelay[0].getClass().getComponentType();
                summaryRegistryDelayClass = c;
            }

            synchronized(c)
            {
                // Rechecked under the lock, so threads that passed the outer test together build
                // only one instance.
                if (!isSet)
                {
                    singleTon = new SummaryRegistryDelay();
                    if ( null != singleTon)
                    {
                        isSet = true;
                    }
                }
            }
        }
        return singleTon;
    }


    public int getHourDelay()
    {
        return hourDelay;
    }


    public int getDayDelay()
    {
        return dayDelay;
    }


    public int getWeekDelay()
    {
        return weekDelay;
    }


    public int getMonthDelay()
    {
        return monthDelay;
    }

}
