package com.sydalia.shared.util.logger;

import com.javelin.util.logging.Filter;
import com.sydalia.infra.logger.core.ErrorAppearances;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class implements logic used by logging modules for removing duplicate messages from the log.
 *
 *
 */
public abstract class absDuplicateFilter implements Filter
{

    // set to true if you wish to print debug information
    public static volatile boolean m_debug = false;

    //every this many messages perform a 'purge' of the map
    private static final int NUM_OF_MSGS_TILL_MAP_CLEAN = 400;

    /**
     * Counts down once per isDuplicate or updateCallTime call; at zero the map is purged and the
     * count restarts at 400. It is static, so every subclass instance shares one countdown, and it
     * is not synchronized.
     */
    private static int m_refresh = NUM_OF_MSGS_TILL_MAP_CLEAN;

    //map of all the errors we come accross
    private static volatile Hashtable<String, ErrorAppearances> m_errorsMap = new Hashtable<String, ErrorAppearances>(100);

    /**
     * This method cleans the msg map of all errors that have not appeared for 2 hours.
     *
     * @param    time current time in milliseconds from 00:00:00 January 1, 1970.
     */
    protected void cleanMsgMap(long time)
    {
        // Hashtable enumerations are not fail-fast, so removing entries while walking the keys
        // does not throw.
        Enumeration<String> keys = m_errorsMap.keys();
        // 2 hours = 2 * 60 * 60 * 1000 = 7,200,000 ms, computed in int arithmetic, which fits
        // without overflow.
        final long MILLI_TIME_OUT = 2 * 60 * 60 * 1000;//2 hours
        // cleaning the map of all the errors that have not happened for 2 hours or more
        while (keys.hasMoreElements())
        {
            String strKey = keys.nextElement();
            ErrorAppearances errTmp = m_errorsMap.get(strKey);
            // The null check covers a key removed by another thread between keys() and get().
            if ((errTmp != null) && errTmp.isTimeout(time, MILLI_TIME_OUT))
            {
                m_errorsMap.remove(strKey);
            }
        }
    }

    /**
     * Determines whether the event is duplicated.
     *
     * @param   strKey  the key of the event.
     * @param   time        the time of the current event.
     * @param   timeOut     the timeout for calling this event again.
     * @return  true - if the event is duplicated and should be filtered, else false.
     */
    protected boolean isDuplicate(String strKey, long time, long timeOut)
    {
        boolean isDupl = false;
        // Runs before the lookup, so an entry that has just been purged counts as new and is added
        // again.
        cleanupIfRequired(time);
        ErrorAppearances errTmp = m_errorsMap.get(strKey);
        // An entry that exists but has timed out is reported as not a duplicate, yet it is not
        // replaced, so its stored time stays as it was.
        if (errTmp != null)
        {
            // not false so a duplicate message
            isDupl = !errTmp.isTimeout(time, timeOut);
        }
        else
        {
            // if not found add the item to duplicates list
            addItem(strKey, time);
        }

        return isDupl;
    }

    private void cleanupIfRequired(long time)
    {
        // Each call lowers the count by one, so with the default of 400 a purge happens on the
        // 400th call after the last reset.
        --m_refresh;
        if (m_refresh > 0)
        return;
        // clean the map of all the items we do not care about any more - times out
        cleanMsgMap(time);

        // The count is reset only after the purge completes, so an exception in cleanMsgMap leaves
        // it at zero or below and a purge is tried on every call.
        m_refresh = NUM_OF_MSGS_TILL_MAP_CLEAN;
    }

    /**
     * Updates the appearance for the given key.
     *
     * @param   strKey          The key of the item to be checked.
     * @param   time            The time when this occurred.
     * @param   lastCallTime    Not used.
     * @return  long, the number of appearances of this event.
     */
    protected long updateCallTime(String strKey, long time, long lastCallTime)
    {
        // Although named prevTime, this holds the appearance count, not a time.
        long prevTime = 0;
        cleanupIfRequired(time);
        ErrorAppearances errTmp = m_errorsMap.get(strKey);
        if (errTmp != null)
        {
            // The count is raised before it is read, so a key's second call returns 2. The
            // lastCallTime argument plays no part.
            errTmp.addAppearance();
            prevTime = errTmp.getAppearance();
        }
        else
        {
            // add the item for duplicates checking
            addItem(strKey, time);
            // this is the first time this is called
            prevTime = 1;
        }
        if (m_debug)
        {
            System.out.println("call time for key " + strKey + " is " + prevTime);
        }
        return prevTime;
    }

    /**
     * Stores an item with given key in the error map, as long as the map
     * holds no more than 10000 items.
     *
     * @param   strKey  Identifier for the current item in the m_errorsMap.
     * @param   time    The current time.
     */
    protected void addItem(String strKey, long time)
    {
        // add the item to the map
        if (m_errorsMap.size() <= 10000)
        {
            // The size check and the put are separate steps, so concurrent callers can push the
            // map a little past 10001 entries. A put for a key already present replaces its entry.
            m_errorsMap.put(strKey, new ErrorAppearances(time));
        }
    }

    /**
     * Returns the map of all the messages passed to the class.
     * Note: return always will contain up to 2 hour old data only
     * to prevent memory leaks
     *
     * @return  A Hashtable of all the messages.
     */
    public static Hashtable<String, ErrorAppearances> getMap()
    {
        // Returns the live shared table, not a copy, so callers see purges and can change it.
        return m_errorsMap;
    }

}
