/*
 * Answers Ops-Dashboard requests: load takes the Ops-Dashboard child of a request element, picks a
 * handler from its command attribute and returns that handler's XML text. Each handler reads more
 * child elements from the shared static OpsRequest. It builds a parameter table for a named query
 * in in_opsDashboard.xml and prints the result with XmlPrinter. Because the request, the command
 * and timeoffset are static, load is synchronized so that concurrent requests do not overwrite
 * each other's fields while a handler runs. Helper methods shift request times by time-zone
 * offsets and cut them to the whole hour.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class OpsDashboardHandler 
{
	private final static String CLASS_TABLE = "classification-table";
	private final static String CLASS_VALUE = "classification-value";
	private final static String FROM = "from";
	private final static String TO = "to";
	private final static String DATE = "date";
	private static final String OPS_DASHBOARD_TAG = "Ops-Dashboard";
	private static final String TIMEZONE_OFFSET_TAG = "timezone-offset";
	private static final String COMMAND_TAG = "command";
	private static final String QUERIES_FILE = "in_opsDashboard.xml";
	private static final String STATUS = "status";
	private static Logger logger = LogService.loadLoggerUniqueComponent("com.sydalia.infra.OpsDashboard", "IN", "FP", null);
	/**
	 * Scratch value written only by addTimeZoneOffsetAndnullifyMinutes; it holds milliseconds
	 * first and seconds later in the same call.
	 */
	private static int timeoffset;
	private static String command;
	/**
	 * Set by load before any handler runs; every handler and time helper reads its children.
	 */
	private static Element OpsRequest;


	public OpsDashboardHandler() {

	}

	/**
	 * An unknown command leaves res empty, which is then logged as severe. Any exception thrown
	 * inside the try is logged and turns into an empty result rather than propagating.
	 */
	public static synchronized String load(Element request) 
	{
		OpsRequest  = request.getChild(OPS_DASHBOARD_TAG);
		command = OpsRequest.getAttributeValue(COMMAND_TAG);
		String res = ""; 
		try
		{
			if(command.equals("getClassificationType"))
			{
				res = getClassificationType();
			}
			else if(command.equals("getOverviewValues"))
			{
				res = getOverviewValues();
			}
			else if(command.equals("getFields"))
			{
				res = getFields();
			} 
			else if (command.equals("getTrendValues"))
			{
				res =  getTrendValues();
			}
			else if (command.equals("getExcelReport"))
			{
				res = getExcelReport();
			}
			// The empty-string test is null-safe, so it cannot throw before the null test runs.
			if ("".equals(res) || res == null)
			{
				logger.log(Level.SEVERE, "", "Result is null", null);
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Failed to get result", null, e);
		}
		return (res);
	}

	/**
	 * Builds a one-hour export window from the DATE child. If any of the four children is missing
	 * or empty, or the classification is not a plain identifier, it returns an empty string.
	 */
	private static  String getExcelReport()
	{

		String classification = OpsRequest.getChildText(CLASS_TABLE);
		String classificationValue = OpsRequest.getChildText(CLASS_VALUE);
		String status = OpsRequest.getChildText(STATUS);
		String date = OpsRequest.getChildText(DATE);
		
		if("".equals(classification) || classification == null || "".equals(classificationValue) || classificationValue == null || "".equals(status) || status == null || "".equals(date) || date == null || !isSafeIdentifier(classification))
			return "";
		
		try 
		{
			// The incoming date uses a month-name format; it is reformatted and its minutes are
			// dropped, so a time of 14:37 gives the window 14:00 to 15:00.
			SimpleDateFormat oldsdf = new SimpleDateFormat("MMM dd, yyyy HH:mm");
			Date orignalDate = oldsdf.parse(date);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		 	String dt = sdf.format(orignalDate);
		 	dt = dt.substring(0,dt.indexOf(":"));
		 	dt = dt+":00";

		 	String advancedDate = getNextHour(dt);

		 	// The status becomes an SQL comparison fragment: UP gives =1, DOWN gives =0, and any
		 	// other value gives IS NOT null, which matches every status.
		 	if(status.equalsIgnoreCase("UP"))
		 		status = "=1";
		 	else if(status.equalsIgnoreCase("DOWN"))
		 		status = "=0";
		 	else 
		 		status = " IS NOT null";

		 	
		 	Hashtable<String , String> parameters = new Hashtable<String , String>() ;
			parameters.put("STATUS", status);
			parameters.put("FROM", dt);
			parameters.put("TO", advancedDate);
			// Single quotes are doubled as in SQL string literals, so a'b is sent as a''b. The
			// classification below is sent unescaped because isSafeIdentifier already checked it.
			parameters.put("CLASSIFICATION-VALUE", classificationValue.replace("'", "''"));
			parameters.put("CLASSIFICATION", classification);
		 	
			I3DbQuery query;
			// DEFAULT classification is tested first, so it wins even when the value is
			// UNCLASSIFIED.
			if(classification.equalsIgnoreCase("DEFAULT"))
				query = new I3DbQuery("GetDefaultExport", QUERIES_FILE, parameters);
			else if(classificationValue.equalsIgnoreCase("UNCLASSIFIED"))
				query = new I3DbQuery("GetUnclassifiedExport", QUERIES_FILE, parameters);
			else
				query = new I3DbQuery("GetClassifiedExport", QUERIES_FILE, parameters);

			Element ans = query.getResult();
			logger.fine("xml returned from infra request="+new XmlPrinter(ans).toString());
			String res = new XmlPrinter(ans).toString();
			
			return res;
		}
		catch (ParseException e) 
		{
			logger.log(Level.SEVERE, "Parse Exception in excelexport", null, e);
			return "";
		} 
		catch (PssInternalException e) 
		{
			logger.log(Level.SEVERE, "Pss Internal Exception in excelexport", null, e);
			return "";
		}
	}
	
	/**
	 * Merges the per-classification trend rows into one output row per timestamp. An invalid
	 * classification table throws before any query runs.
	 */
	private static String getTrendValues() throws PssInternalException
	{
		Hashtable<String,String> parameters = new Hashtable<String , String>();
		
		String from_date = addTimeZoneOffsetAndnullifyMinutes(OpsRequest.getChildText(FROM));
		String to_date = addTimeZoneOffsetAndnullifyMinutes(OpsRequest.getChildText(TO));
		String classificationTable = getClassificationTable();
		
		parameters.put("CLASSIFICATION_TABLE" , classificationTable);
		parameters.put("FROM",from_date);
		parameters.put("TO", to_date);
		
		// Keyed by timestamp text, so the output rows come out in sorted text order.
		TreeMap<String, HashMap> treeMap = new TreeMap<String, HashMap>();
		I3DbResultSetQuery query1 = null;
		try {
			if(classificationTable.equalsIgnoreCase("DEFAULT"))
				query1 = new I3DbResultSetQuery("GetDefaultTrendview", QUERIES_FILE , parameters , null);
			else
				query1 = new I3DbResultSetQuery("GetTrendview", QUERIES_FILE , parameters , null);
			HashMap<String,String> row;
			String date = "";
			
			// merge the per-classification counts into a single row per timestamp
			while ((row = query1.getNext()) != null)
			{	
			    date = row.get("TIMESTAMP");
			    
			    String class_up = row.get("CLASSIFICATION")+"_UP";
			    String class_up_value = row.get("COUNT_UP");
			    String class_down = row.get("CLASSIFICATION")+"_DOWN";
			    String class_down_value = row.get("COUNT_DOWN");
			    String class_total = row.get("CLASSIFICATION")+"_TOTAL";
			    String class_total_value = row.get("SUM");
			    
			    // The fetched row map is reused: it is cleared and refilled with three keys
			    // derived from the classification. For example, classification A with 3 up, 1 down
			    // and a sum of 4 becomes A_UP=3, A_DOWN=1, A_TOTAL=4.
			    row.clear();
			    
			    row.put(class_up, class_up_value);
			    row.put(class_down, class_down_value);
			    row.put(class_total, class_total_value);
			    
			    // The first classification seen for a timestamp stores its map directly. Later
			    // ones for the same timestamp are added into that stored map.
			    if(!treeMap.containsKey(date))
			    {
			    	treeMap.put(date,row);
			    	continue;
			    }
			    
			    // The current map is cleared and dropped, and the row variable moves to the stored
			    // map, which collects keys from every classification at that timestamp.
			    row.clear();		    
			    row = treeMap.get(date);
			    		    
			    row.put(class_up, class_up_value);
			    row.put(class_down, class_down_value);
			    row.put(class_total, class_total_value);
			}
				
		}
		catch(PssInternalException e)
		{
			logger.log(Level.SEVERE, "exception in getting trend values", null, e);
			// Only the log keeps the original cause; the rethrown exception carries just a
			// message.
			throw new PssInternalException("exception in getting trend values");
		}
		
		// Output shape: rowsets, then one rowset with id GetTrend, then one row per timestamp
		// holding a TIMESTAMP element and one element per merged key.
		Element rowsets = new Element("rowsets");
		Document doc = new Document(rowsets);
		doc.setRootElement(rowsets);
		Element rowset = new Element("rowset");
		rowset.setAttribute(new Attribute ("id","GetTrend"));

		rowsets.addContent(rowset);
		
		Element row;
		Element timeStamp;
		Element e;
		int rowCounter = 0;
		
		for(Map.Entry<String, HashMap> entry : treeMap.entrySet())
		{
			row = new Element ("row");
			row.setAttribute(new Attribute("rownum", String.valueOf(rowCounter)));
			row.setAttribute(new Attribute("filled", "false"));
			rowset.addContent(row);
			
			timeStamp = new Element("TIMESTAMP");
			timeStamp.setText(entry.getKey());
			row.addContent(timeStamp);
			
			// HashMap iteration order is unspecified, so the order of the classification elements
			// inside a row is not fixed.
			HashMap map = entry.getValue();
			Set set = map.entrySet();
			Iterator iter = set.iterator();
			while(iter.hasNext())
			{
				Map.Entry me = (Map.Entry) iter.next();
				String key = (String)me.getKey();
				String val = (String)me.getValue();
				// The map key becomes an element name, so each classification must form a legal
				// XML name; JDOM rejects other names with an exception.
				e = new Element(key);
				e.setText(val);
				row.addContent(e);
			}

			rowCounter++;
		}
	
		String res = new XmlPrinter(rowsets).toString();
		logger.fine("xml returned from infra request="+res);
		return res;
	}

	/**
	 * The classification table is validated first; DEFAULT selects a separate query that uses the
	 * same parameter.
	 */
	private static String getFields() throws PssInternalException
	{
		try 
		{
			Hashtable<String, String> parameters = new Hashtable<String, String>();
			String classificationTable = getClassificationTable();
			parameters.put("CLASSIFICATION_TABLE",classificationTable);
			
			I3DbQuery query;
			if(classificationTable.equalsIgnoreCase("DEFAULT"))
				query = new I3DbQuery("GetDefaultClassificationValues", QUERIES_FILE, parameters);
			else
				query = new I3DbQuery("GetClassificationValues", QUERIES_FILE, parameters);
			
			Element ans = query.getResult();
			String res = new XmlPrinter(ans).toString();
			logger.fine("xml returned from infra request="+new XmlPrinter(ans).toString());
			return res;
		} 
		catch (PssInternalException e) 
		{
			logger.log(Level.SEVERE, "exception in getting fields", null, e);
			throw new PssInternalException("exception in getting fields");
		}
	}

	/**
	 * Queries the one hour that starts at the adjusted DATE time. If the conversion fails, both
	 * times are empty, because getNextHour also returns an empty string for empty input.
	 */
	private static String getOverviewValues() throws PssInternalException
	{
		try 
		{
			Hashtable<String, String> parameters = new Hashtable<String, String>();

			String _fromTime = addTimeZoneOffsetAndnullifyMinutes(OpsRequest.getChildText(DATE));
			String _toTime = getNextHour(_fromTime);

			parameters.put("FROMTIME",_fromTime);
			parameters.put("TOTIME", _toTime);

			String classificationTable = getClassificationTable();

			parameters.put("CLASSIFICATION_TABLE", classificationTable);

			I3DbQuery query;

			if(classificationTable.equalsIgnoreCase("DEFAULT"))
				query = new I3DbQuery("GetDefaultOverview", QUERIES_FILE, parameters);
			else
				query = new I3DbQuery("GetOverview", QUERIES_FILE, parameters);
			 
			Element ans = query.getResult();  
			logger.fine("xml returned from infra request="+new XmlPrinter(ans).toString());
			String res = new XmlPrinter(ans).toString();
			return res;

		} 
		catch (PssInternalException e) 
		{
			logger.log(Level.SEVERE, "exception in getting overview values", null, e);
			throw new PssInternalException("exception in getting overview values");
		}
	}

	/**
	 * Runs a query with no parameters.
	 */
	private static String getClassificationType() throws PssInternalException
	{
		try 
		{
			I3DbQuery query = new I3DbQuery("GetClassification", QUERIES_FILE);
			Element ans = query.getResult();
			logger.fine("xml returned from infra request="+new XmlPrinter(ans).toString());
			String result = new XmlPrinter(ans).toString();
			
			return result;
		} 
		catch (PssInternalException e) 
		{
			logger.log(Level.SEVERE, "exception in getting classification types", null, e);
			throw new PssInternalException("exception in getting classification types");			
		}
	}

	/**
	 * Parses the given time in the JVM's default zone and shifts it by the client offset, which is
	 * in milliseconds. It then cuts the minutes. A missing or non-numeric offset throws
	 * NumberFormatException, which is not caught here and reaches load's handler.
	 */
	private static String addTimeZoneOffsetAndnullifyMinutes(String givenDate) 
	{ 
		try
		{
			String offset = OpsRequest.getChildText(TIMEZONE_OFFSET_TAG);
			int tzo = Integer.valueOf(offset);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
			Calendar c = Calendar.getInstance();
			c.setTime(sdf.parse(givenDate)); 
			// Server zone plus daylight-saving offset, in milliseconds.
			timeoffset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET); 
			// With a nonzero offset, the shift is minus (offset plus server offset) in seconds;
			// the server offset is added back below, so the net shift is minus the client offset.
			// For example, on a UTC server an offset of -3600000 moves 10:25 to 11:25, which is
			// returned as 11:00. An offset of zero gives a net shift of zero.
			if (tzo != 0)
			{
				tzo = (tzo + timeoffset)/1000 ;
				tzo = -1*tzo;
			} 
			else
			{
				tzo = -timeoffset/1000;
			}
			c.add(Calendar.SECOND,tzo);

			String dt1 = sdf.format(c.getTime()); 

			Calendar c1 = Calendar.getInstance();
			c1.setTime(sdf.parse(dt1));
			// timeoffset now holds seconds, because it is added with Calendar.SECOND.
			timeoffset = (c1.get(Calendar.ZONE_OFFSET) + c1.get(Calendar.DST_OFFSET))/1000; 
			c1.add(Calendar.SECOND,timeoffset); 

			String finalDate = sdf.format(c1.getTime()); 
			String originalDate = finalDate.substring(0 , finalDate.indexOf(" "));
			// The time part keeps its leading space, so joining it back to the date part restores
			// the yyyy-MM-dd HH:00 layout.
			String date = finalDate.substring(finalDate.indexOf(" ") , finalDate.length());
			date = date.substring(0 , date.indexOf(":"));
			date = date+":00";
			return originalDate+date;
		}
		catch(ParseException e)
		{
			logger.log(Level.SEVERE, "Parse Exception in addTimeZoneOffsetAndnullifyMinutes", null, e);
			return "";
		}
	}

	private static boolean isSafeIdentifier(String name)
	{
		// Accepts one or more letters, digits, underscores, dots or dollar signs; null and empty
		// text fail.
		return name != null && name.matches("[\\w.$]+");
	}

	/** The request's classification table, refused unless it is a plain table name. */
	private static String getClassificationTable() throws PssInternalException
	{
		// The text is used as a table name in later queries, so it is checked here rather than
		// escaped.
		String classificationTable = OpsRequest.getChildText(CLASS_TABLE);
		if (!isSafeIdentifier(classificationTable))
			throw new PssInternalException("invalid classification table");
		return classificationTable;
	}

	/**
	 * Calendar arithmetic rolls over day and month boundaries, so 23:00 gives 00:00 on the next
	 * day. Unparseable input, including an empty string, gives an empty string.
	 */
	private static String getNextHour(String _fromTime) 
	{
		try
		{
			String dt = _fromTime;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Calendar c = Calendar.getInstance();
			c.setTime(sdf.parse(dt));
			c.add(Calendar.HOUR, 1); 
			dt = sdf.format(c.getTime());	
			return dt;	 
		}
		catch(ParseException e)
		{
			logger.log(Level.SEVERE, "Parse Exception in getNextHour", null, e);
			return "";
		}
	}
}
