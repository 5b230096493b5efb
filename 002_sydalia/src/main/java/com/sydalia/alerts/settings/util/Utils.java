package com.sydalia.alerts.settings.util;

import com.sydalia.alerts.settings.handlers.AlertsGUIServer;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class Utils
{
	/**
	 * getLogger
     *
	 * @return the alerts settings logger
	 */
	public static Logger getLogger ()
    {
        // Lazily creates the logger shared with AlertsGUIServer; this check is unsynchronized.
        if( AlertsGUIServer.logger == null )
        {
            AlertsGUIServer.logger = LogService.loadLogger
                ("com.sydalia.alerts.settings", 
                 null, 
                 "IN", 
                 "FP",
                 null,
                 null,
                 false,
                 "alerts.settings");
        }
        
        return AlertsGUIServer.logger;
	}

	/**
	 * This function takes the exclude string, and divides it into the three exclude lists: hosts, services, and processes.
	 *
	 * @param excludeListString the string of exclude lists 
	 * 
	 * @return a list that contains the 3 exclude lists: hosts, services, and processes.
	 * 
	 */
    public static List<String> getExcludeListsFromExcludeString ( String excludeListString )
            throws PssInternalException
    {
        try
        {
	        List<String> lists  = new ArrayList<String>();
	        // Lists are separated by "@@". For example "a;b@@c" gives ["a;b", "c", ""]. split
	        // drops trailing empty strings, and a null input is wrapped as PssInternalException.
	        String[] excludeList = excludeListString.split("@@");
	        for (int i=0; i < excludeList.length; i++)
	        {
	        	lists.add(excludeList[i]);
	        }
	        
	        // make sure that if there were not 3 lists, then it will add an empty one. This will ensure 3 items in the list.
	        for (int i=excludeList.length; i < 3; i++)
	        {
	        	lists.add("");
	        }
	        
	        return lists;
        }
        catch (Exception ex)
        {
            throw new PssInternalException(ex);
        }
    }
	
    /**
     * This function takes the exclude string, picks one of its exclude lists, and splits it into its items.
     *
     * @param excludeListString the string of exclude lists 
     * @param relevantListIndex the index of the exclude list to split
     * 
     * @return the items of the selected exclude list.
     * 
     */
    public static List<String> getExcludeItemsFromExcludeString ( String excludeListString, int relevantListIndex )
    		throws PssInternalException
    	{
    		try
    		{
		        List<String> lists  = getExcludeListsFromExcludeString(excludeListString);

		        // An index outside the list size throws and is wrapped. An empty list splits to a
		        // single "" item, not to an empty list.
		        String[] relevantExcludeList = lists.get(relevantListIndex).split(";");
		        
		        List<String> relevantList = new ArrayList<String>();
		        for (int i=0; i < relevantExcludeList.length; i++)
		        {
		        	relevantList.add(relevantExcludeList[i]);
		        }
		        
		        return relevantList;
    		}
	        catch (Exception ex)
	        {
	            throw new PssInternalException(ex);
	        }
    	}
    
    /**
     * This function creates a comma separated string representation of the list, optionally quoting each item.
     *
     * @param list the items to join
     * @param isString whether each item is wrapped in single quotes
     * 
     * @return the comma separated string
     * 
     */
    public static String getStringFromList (Collection<String> list, boolean isString )
	{
    	String retVal = "";
    	
    	Iterator<String> iter = list.iterator();
    	
    	String stringDelimiter = "";
    	if (isString)
    	{
    		stringDelimiter = "'";
    	}
    	
        while (iter.hasNext()) 
        {
            String id = iter.next();
            
            // The quote character is not escaped inside items, so an item containing a quote
            // produces ambiguous output.
            retVal += stringDelimiter + id + stringDelimiter + ",";
        }
        
        if (list.size() > 0)
        {
        	// Strips the trailing comma, e.g. [a, b] with quotes gives "'a','b'".
        	retVal = retVal.substring(0, retVal.length()-1 );
        }
        else
        {
        	// An empty collection gives "''" when quoted and "" otherwise.
        	retVal = stringDelimiter + stringDelimiter;
        }
        
        return retVal;
	}
    
    /**
     * This function converts a comma separated string to a list
     *
     * @param string the comma separated string
     * 
     * @return the list representation
     * 
     */
    public static List<String> getListFromCommaSeparatedString(String string) 
    {
    	List<String> retVal = new ArrayList<String>();

        // Splits on every comma, including commas inside quoted items, and drops trailing empty
        // items.
        String[] excludeList = string.split(",");
        
        for (int i=0; i < excludeList.length; i++)
        {
        	// A lone "'" both starts and ends with a quote, so it becomes "".
        	if (excludeList[i].startsWith("'") && excludeList[i].endsWith("'"))
        	{
        		retVal.add(excludeList[i].substring(1,(excludeList[i].length()-1)));
        	}
        	else
        	{
        		retVal.add(excludeList[i]);
        	}
        }
        
        return retVal;
    }
    
    /**
	 * Returns the next indicator ID
	 * 
	 * @return the next indicator ID
	 * @throws InfraException
	 */
	public static String getNextUDFMetricId() throws PssInternalException
	{
		Hashtable<String, String> keyValues = new Hashtable<String, String>();
		I3DbQuery nextIndicatorIdQuery = new I3DbQuery("GetNextCustomizedMetricId", "in_alerts_settings.xml", keyValues);
		// Reads only the first row of the query result.
		nextIndicatorIdQuery.skipToNextRow();
		String indicatorIdFromQuery = nextIndicatorIdQuery.getCurrentRowColumnValue("INDICATOR_ID");
		// A null column value would throw NullPointerException here rather than the
		// InfraException.
		if (indicatorIdFromQuery.equals(""))
			throw new InfraException(11902, "empty id");
		
		return indicatorIdFromQuery;
	}
}
