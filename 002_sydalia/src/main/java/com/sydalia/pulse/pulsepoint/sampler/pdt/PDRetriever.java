package com.sydalia.pulse.pulsepoint.sampler.pdt;

import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.PsDateFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

public class PDRetriever implements PDRetrieverServices {
/**
 * A reference to a shared object for logging through the logger services.
 *
 * @see 	com.sydalia.shared.util.logger.wrapper.LogServices
 */
private static LogServices rlogger = LogWizard.getLogger("com.sydalia.alerts.informpoint.sampler.pdt", "PU", "PUPNT", true);

/**
 * The Empty Constructor for PDRetriever class.
 *
 */
	
	public PDRetriever() {
		if(rlogger.finerActive())
		{
			rlogger.finer("3522100: PDRetriever component of PDT module created");
		}
	}

/**
 * Retrieves the planned downtime periods of a given list of instances and a given time period from the installation
 * database.
 *
 * @param periodStart  		the start time from where we want to receive the planned downtime periods.
 * @param periodEnd			the end time until where we want to receive the planned downtime periods.
 * @param instances			A list of IDs of the desired instances.
 *
 * @return HashMap	A HashMap of all planned downtime periods that are relevant to the given time period and instances list.
 *					The HashMap is indexed by the id of the instance and each of it's keys refer to an ArrayList of 
 *					PDPeriod objects.
 *					
 *
 * @exception	PDQueryFailedException   With the message given relevant only if the query or the xml parsing fails. 
 *			
 */		
    public HashMap<String,ArrayList<PDPeriod>> getDowntimePlan(long periodStart, long periodEnd, ArrayList<String> instances) throws PDQueryFailedException
    {
//build the return value
		HashMap<String,ArrayList<PDPeriod>> returnVal = new HashMap<String,ArrayList<PDPeriod>>();
		
		//if the instances list is empty, do nothing
		if(instances.isEmpty())
		{
			// Returns before any query is run, so an empty list never reaches the database as
			// "()".
			return returnVal;
		}

//construct the parameters for the installation query
		
//construct the string of the instances list
//Also put an empty periods list into returnVal for each instance.
		String stringInstancesList = new String("(");
//iterate through the instaces list and build the list of instances comma separated, should be something like (id1,id2,id3...)
		Iterator<String> it = instances.iterator();
		while(it.hasNext())
		{
			String instanceId = it.next();
			// Every requested instance gets a list up front, so instances without downtime come
			// back with an empty list instead of being absent, and rows can be appended without
			// null checks.
			returnVal.put(instanceId, new ArrayList<PDPeriod>());
			// Builds "(id1,id2,id3)" by concatenating the IDs exactly as given, without quoting or
			// escaping. A single ID gives "(id1)".
			stringInstancesList = stringInstancesList + instanceId;
			if(it.hasNext())
			{
				stringInstancesList += ",";
			}
		}
		stringInstancesList += ")";
		
//construct the table of start time and end time needed for the query
		Hashtable<String,String> parametersTable = new Hashtable<String,String>();
		
		// The query takes its time bounds as GMT strings with no milliseconds, so any sub-second
		// part of periodStart or periodEnd is dropped before the query.
		parametersTable.put("START_TIME", PsDateFormat.formatGMTNoMilliseconds(periodStart));
		parametersTable.put("END_TIME", PsDateFormat.formatGMTNoMilliseconds(periodEnd));
		parametersTable.put("INSTANCES_LIST", stringInstancesList.toString());
//execute the installation query for the planned downtime
		Document xmlDoc = null;
        // Placeholder for the ID of the previous row. It is a non-null value so the equals check
        // in getPDPeriodsListByInstance can be called on the first row.
        String instanceId_buffer ="NO_PREV_INSTANCE_ID";
		ArrayList<PDPeriod> instanceArrayPD_buffer = null;
		try
		{
			if(rlogger.finerActive())
			{
				rlogger.finer((new StringBuffer()).append("3522101: PDT module is about to execute GetPlannedDowntime query with parameters:\n").
											  append("\tSTART_TIME    :").append(PsDateFormat.formatGMT(periodStart)).append("\n").
											  append("\tEND_TIME      :").append(PsDateFormat.formatGMT(periodEnd)).append("\n").
											  append("\tINSTANCES_LIST:").append(stringInstancesList).toString());			 		
			}

			xmlDoc = Util.queryI3InstallationDB("GetPlannedDowntime", parametersTable);
		}
		catch (Exception qe)
		{
			// The cause is not kept; only this fixed message reaches the caller.
			throw new PDQueryFailedException("GetPlannedDowntime query has failed");
		}
//parsing the returened xml		
		
		try
		{
			// Missing rowset elements or a null document raise exceptions here, and the catch
			// below reports them as parse failures.
			Element rootElement = xmlDoc.getRootElement();
			Element rowsetElement = rootElement.getChild("rowset");
            List<?> rowList = rowsetElement.getChildren("row");
			for (int rowCounter = 0; rowCounter < rowList.size(); rowCounter++) 
			{
				Element rowElement = (Element) rowList.get(rowCounter);
				List<?> fieldsList = rowElement.getChildren();
				
				String instanceIdParam = null;
				String startTimeParam = null;
				String endTimeParam = null;

				for (int fieldCounter = 0; fieldCounter < fieldsList.size(); fieldCounter++)
				{
					Element fieldElement = (Element) fieldsList.get(fieldCounter);
					// Field names are upper-cased before matching, so the column names are matched
					// regardless of case. Fields not listed here are ignored.
					String fieldName = EnhancedString.upper(fieldElement.getName());
					
					if(fieldName.equals("INSTANCE_ID"))
					{
						instanceIdParam = fieldElement.getText();
					}
					else if(fieldName.equals("START_TIME"))
					{
						startTimeParam = fieldElement.getText();
					}
					else if(fieldName.equals("END_TIME"))
					{
						endTimeParam = fieldElement.getText();
					}
				}//field for
				
                // Rows for the same instance that come one after another reuse the previous list
                // and skip the map lookup. Rows for the same instance that are not adjacent still
                // end up in the same list through the map.
                ArrayList<PDPeriod> instanceArrayPD = getPDPeriodsListByInstance( returnVal, instanceId_buffer , instanceArrayPD_buffer, instanceIdParam);		
                instanceArrayPD_buffer = instanceArrayPD;
                instanceId_buffer = instanceIdParam;
				
                //convert the dates from string to milliseconds
				long startTimeLong = PsDateFormat.parseGMT(startTimeParam).getTime();
				// A row without START_TIME or END_TIME leaves that value null, so it fails during
				// parsing and aborts the entire call.
				long endTimeLong = PsDateFormat.parseGMT(endTimeParam).getTime();
				PDPeriod pdPeriod = new PDPeriod(startTimeLong,endTimeLong);
				// If the row's INSTANCE_ID was not in the requested list, the lookup returns null.
				// The add then fails, and the whole result is reported as a parse failure rather
				// than the row being skipped.
				instanceArrayPD.add(pdPeriod);				
			}//rows for				
		}
		catch(Exception pe)
		{
			throw new PDQueryFailedException((new StringBuffer()).append("Failed to parse planned downtime response xml.")
										   .append(pe.getMessage()).toString());
		}

		// The log text is built only when finer logging is on, because it walks every period of
		// every instance.
		if(rlogger.finerActive())
		{
			String loggerString = new String("Planned downtime periods received from GetPlannedDowntime query:\n");
			Set<String> keySet = returnVal.keySet();
			Iterator<String> iter = keySet.iterator();
			
			while(iter.hasNext())
			{
				String key = iter.next();
				ArrayList<?> value = returnVal.get(key);
				loggerString = (new StringBuffer()).append(loggerString).append("instance: ").append(key).append("\n").toString();
				
				for(int i=0;i<value.size();i++)
				{
					loggerString = (new StringBuffer()).append(loggerString).append("\t").
													    append(PsDateFormat.formatGMT(((PDPeriod)value.get(i)).getStartTime())).
													    append(" / ").append(PsDateFormat.formatGMT(((PDPeriod)value.get(i)).getEndTime())).
													    append("\n").toString();
				}
			}
			rlogger.finer( (new StringBuffer()).append("3522102:").append(loggerString).toString());
		}		
		
		return returnVal;
    }

/**
 * Retrieves the list of instances that have changed their planned downtime since the time given,
 * using the GetPlannedDowntimeChangedInstances installation query.
 *
 * @param periodStart  		the start time of the period to check.
 * @param periodEnd			the end time of the period to check.
 * @param fromTime			the date of the previous load of planned downtime data to the PD cache. 
 * @param instances			A list of IDs of the desired instances.
 *
 * @return ArrayList		An ArrayList of all instances that have changed their planned downtime since the time given
 *
 * @exception	PDQueryFailedException   With the message given relevant only if the query or the xml parsing fails. 
 *			
 */				
	public ArrayList<String> getChangedInstances(long periodStart, long periodEnd, long fromTime, ArrayList<String> instances) throws PDQueryFailedException
	{
		//build the return value
		ArrayList<String> returnVal = new ArrayList<String>();
		
		//if the instances list is empty, do nothing
		if(instances.isEmpty())
		{
			// An empty list is returned before the query, so the caller cannot tell "no instances
			// asked" apart from "none changed".
			return returnVal;
		}

		//construct the parameters for the installation query
		
		//construct the string of the instances list
		String stringInstancesList = new String("(");
		//iterate through the instaces list and build the list of instances comma separated, should be something like (id1,id2,id3...)
		Iterator<String> it = instances.iterator();
		while(it.hasNext())
		{
			String instanceId = it.next();
			stringInstancesList = stringInstancesList + instanceId;
			if(it.hasNext())
			{
				stringInstancesList = stringInstancesList + ",";
			}
		}
		stringInstancesList += ")";
		
		//construct the table of start time and end time needed for the query
		Hashtable<String,String> parametersTable = new Hashtable<String,String>();
		
		parametersTable.put("START_TIME", PsDateFormat.formatGMTNoMilliseconds(periodStart));
		parametersTable.put("END_TIME", PsDateFormat.formatGMTNoMilliseconds(periodEnd));
		// LAST_LOAD_TIME limits the result to instances whose downtime changed after the previous
		// cache load.
		parametersTable.put("LAST_LOAD_TIME", PsDateFormat.formatGMTNoMilliseconds(fromTime));
		parametersTable.put("INSTANCES_LIST", stringInstancesList.toString());
		//execute the installation query for the changed instances
		Document xmlDoc = null;
		try
		{
			if(rlogger.finerActive())
			{
				rlogger.finer((new StringBuffer()).append("3522103: PDT module is about to execute GetPlannedDowntimeChangedInstances query with parameters:\n").
											  append("\tSTART_TIME      :").append(PsDateFormat.formatGMT(periodStart)).append("\n").
											  append("\tEND_TIME      :").append(PsDateFormat.formatGMT(periodEnd)).append("\n").
											  append("\tLAST_LOAD_TIME:").append(PsDateFormat.formatGMT(fromTime)).append("\n").
											  append("\tINSTANCES_LIST:").append(stringInstancesList).toString());			 		
			}
			xmlDoc = Util.queryI3InstallationDB("GetPlannedDowntimeChangedInstances", parametersTable);
		}
		catch (Exception qe)
		{
			throw new PDQueryFailedException("GetPlannedDowntimeChangedInstances query has failed");
		}
		//parsing the returened xml		
		
		try
		{
			Element rootElement = xmlDoc.getRootElement();
			Element rowsetElement = rootElement.getChild("rowset");
			List<?> rowList = rowsetElement.getChildren("row");
			for (int rowCounter = 0; rowCounter < rowList.size(); rowCounter++) 
			{
				Element rowElement = (Element) rowList.get(rowCounter);
				List<?> fieldsList = rowElement.getChildren();
				
				String instanceIdParam = null;

				for (int fieldCounter = 0; fieldCounter < fieldsList.size(); fieldCounter++)
				{
					Element fieldElement = (Element) fieldsList.get(fieldCounter);
					String fieldName = EnhancedString.upper(fieldElement.getName());
					
					if(fieldName.equals("INSTANCE_ID"))
					{
						instanceIdParam = fieldElement.getText();
					}
				}//field for
				// The ID is added as the query returned it. A row without INSTANCE_ID adds null,
				// and duplicate rows add duplicates.
				returnVal.add(instanceIdParam);
			}//rows for				
		}
		catch(Exception pe)
		{
			throw new PDQueryFailedException((new StringBuffer()).append("Failed to parse planned downtime changed instances response xml.")
										   .append(pe.getMessage()).toString());
		}

		if(rlogger.finerActive())
		{
			String loggerString = new String("Changed instances list received from GetPlannedDowntimeChangedInstances query:\n");
			Iterator<String> iter = returnVal.iterator();
			
			while(iter.hasNext())
			{
				String id = iter.next();
				// Each ID is followed by a comma, so the logged list ends with a trailing comma.
				loggerString = (new StringBuffer()).append(loggerString).append(id).append(",").toString();
			}

			
			rlogger.finer( (new StringBuffer()).append("3522104:").append(loggerString).toString());
		}		
		
		return returnVal;
    }
// returns the cached list when the row belongs to the same instance as the previous row
private ArrayList<PDPeriod> getPDPeriodsListByInstance(HashMap<String, ArrayList<PDPeriod>> map,
                                                                  String prevInstanceId,
                                                                  ArrayList<PDPeriod> prevArray,
                                                                  String instanceId) {
    // The previous ID is the receiver of equals, so a null instanceId gives false instead of an
    // exception and falls through to the map lookup.
    if (prevInstanceId.equals(instanceId))
          return prevArray;

    return map.get(instanceId);
  }
}
