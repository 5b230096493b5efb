/*
 * Answers SNMP requests against the PULSE MIB subtree by splitting dot-separated OIDs into tokens
 * and mapping them onto Metric objects. Fixed token positions carry the instance id (12th),
 * indicator id (13th) and a function id (14th), and dispatchGetFunction uses the function id to
 * pick which metric attribute to return. Function 9 opens a table whose 17th token is a 1-based
 * item number. getMetric resolves a node id through getNodeId, then looks in the in-memory Nodes
 * store before falling back to a database query. getNextOid and getCurrentOid drive walks over the
 * subtree, in many end cases returning OID_PRECISE.
 */
package com.sydalia.pulse.pulsefocal.snmp;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.data.DataController;
import com.sydalia.pulse.pulsefocal.logic.Metric;
import com.sydalia.pulse.pulsefocal.logic.Nodes;
import com.sydalia.pulse.pulsefocal.logic.RequestHandler;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.wrapper.LogServices;

import java.sql.Connection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 
 * SNMP utility class.  The functions contained refer to i3Tier preprocessing functions such as getting the trap destination host.
 *  
 *
 */

public class i3AlertsSNMPUtil {

	private  ConnectionManager mConnectionPool ;
	/**
	 * Static, so it is shared by all instances and each construction replaces it.
	 */
	public static String  DEFAULT_SNMP_TRAP_MANAGER_HOST;
	
	/** SNMP trap default managers */
	public static final String DEFAULT_SNMP_TRAP_MANAGER_PORT  = "162";    
    /**
     * Kept as a bare digit because getTrapVersion parses it as an Integer, unlike the agent
     * version default "v2" below.
     */
    public static final String DEFAULT_SNMP_TRAP_VERSION  = "2";          
	/** SNMP default agent port */
	public static final String DEFAULT_AGENT_PORT = "161";
	/** SNMP default agent version */
	public static final String DEFAULT_SNMP_VERSION = "v2";

	/** loading the PULSE OID (PULSE MIB path"1.3.6.1.4.1.2608.1000" */
	public static final String OID_PRECISE = ".1.3.6.1.4.1.2608.1000";
	/**
	 * Lets checkPreciseOid accept OIDs with or without a leading dot. StringTokenizer skips the
	 * empty leading token, so both forms give the same token positions below.
	 */
	public static final String OID_PRECISE_NOT_DOTTED = "1.3.6.1.4.1.2608.1000";
	
	/** i3Alert SNMP static variables */
	private static final int OID_INSTACE_PLACEMENT = 12;  
	/**
	 * Positions are 1-based counts of dot-separated tokens. The root takes tokens 1–8, the
	 * instance id is token 12, the indicator 13 and the function 14.
	 */
	private static final int OID_FUNCTION_PLACEMENT = 14;  
	private static final int OID_INDICATOR_PLACEMENT = 13;  
	/**
	 * These table constants are compared with whole-OID token counts in getNextOid and
	 * getCurrentOid. 14 tokens is the bare function, 15 and 16 are partial table paths, and 17 is
	 * a full item address whose last token is the item number.
	 */
	private static final int OID_TABLE_COLUMN_PLACEMENT = 14;  
	private static final int OID_TABLE_COLUMN_ENTRY_PLACEMENT = 15;  
	private static final int OID_TABLE_COLUMN_TEXT_PLACEMENT = 16;  
	private static final int OID_TABLE_COLUMN_VALUE_PLACEMENT = 16;  
	private static final int DIGITS_OID_IN_COLUMN_TABLE = 17;  
	
	/**
	 * Returned by getFunctionId and getItemNumberFromOid when the OID is too short. It matches no
	 * function case, so dispatchGetFunction's default branch throws.
	 */
	private static final int FAILED = -1;  
	
	/** I3Alerts sub-items of the indicator */
	private static final int FUNCTION_VALUE = 0;
	/**
	 * Function ids appear as the 14th token. getNextOid steps from 0 through 8 in order and then
	 * moves into the table (9); ids 10 to 14 are not part of that chain.
	 */
	private static final int FUNCTION_ALERT = 1;
	private static final int FUNCTION_SAMPLE_RATE = 2;
	private static final int FUNCTION_THRESHOLD_WARNING = 3;
	private static final int FUNCTION_THRESHOLD_CRITICAL = 4;
	private static final int FUNCTION_IS_ENABLED = 5;
	private static final int FUNCTION_ACTUAL_SAMPLE_TIME = 6;
	private static final int FUNCTION_METRIC_NAME = 7;
	private static final int FUNCTION_INSTANCE_NAME = 8;
	private static final int FUNCTION_TABLE = 9;
	private static final int FUNCTION_TECHNOLOGY = 10;
	private static final int FUNCTION_MACHINE = 11;
	private static final int FUNCTION_APPTIER = 12;
	private static final int FUNCTION_ENVIRONMENT = 13;
	private static final int FUNCTION_METRIC_ID = 14;
	
	/**
	 * Copies FocalController's logger once, when this class is initialised; a later reassignment
	 * of that field is not seen here.
	 */
	private static LogServices rLogger	= FocalController.rLogger;

    /**
     * constructor
     */
	public i3AlertsSNMPUtil(ConnectionManager connection) throws PssInternalException
	{
		mConnectionPool = connection;
		// Every construction overwrites the shared default host with the local bind address;
		// getTrapDestinationHost uses it as its fallback.
		DEFAULT_SNMP_TRAP_MANAGER_HOST = SiteConfigParms.getLocalBindAddress();
	}
		
    	
	/** Retrieves the trap manager host */
	public String getTrapDestinationHost()
	{
		return Util.getExternalParam("registry/products/alerts/snmp/snmp-traps/", "manager-host", DEFAULT_SNMP_TRAP_MANAGER_HOST);
	}

	/** Retrieves the trap manager port */
	public Integer getTrapDestinationPort()
	{
		// new Integer(String) throws NumberFormatException if the configured port is not a plain
		// decimal number; no default is applied in that case.
		return new Integer(Util.getExternalParam("registry/products/alerts/snmp/snmp-traps/", "manager-port", DEFAULT_SNMP_TRAP_MANAGER_PORT));
		
	}

	/** Retrieves the trap version */
	public Integer getTrapVersion()
	{
		return new Integer (Util.getExternalParam("registry/products/alerts/snmp/snmp-traps/", "version", DEFAULT_SNMP_TRAP_VERSION));
	}

	/** Retrieves the SNMP agent listening port */
	public Integer getAgentListeningPort()
	{
		return new Integer(Util.getExternalParam("registry/products/alerts/snmp/", "port", DEFAULT_AGENT_PORT));
	}

	/** Retrieves the SNMP agent listening version */
	public String getAgentListeningVersion()
	{
		// Example: a configured "1" gives "v1". The default passed here, "v2", equals none of "1",
		// "2" or "3", so it falls to the last branch and becomes "v2c", as does any other text.
		String ver = Util.getExternalParam("registry/products/alerts/snmp/", "version", DEFAULT_SNMP_VERSION);
		if (ver.equals("2")) {
			ver = "v2";
		} else if (ver.equals("1")) {
			ver = "v1";
		}	else if (ver.equals("3")){
			ver = "v3";
		}else {
			ver="v2c";
		}			
		return ver;
	}

	/** Checks if oid is a valid  PULSE OID (starts with ...).  */
	public boolean checkPreciseOid(String oid)
	{				
		// Plain prefix test against either root form; a null oid throws NullPointerException.
		if (!oid.startsWith(OID_PRECISE)&&!oid.startsWith(OID_PRECISE_NOT_DOTTED)){			
			return false;
		}		
		return true;		
	}

	/** Retrieves a metric/indicator object from the metric collection
	 * returns the metric object.
	 */
	public Metric getMetric(String oid) throws pulseSNMPException {
		Metric metric = null;
		try {		
			// An OID with fewer than 12 tokens gives null here, and one with fewer than 13 gives a
			// null indicator below.
			String instace_id = getInstaceIdStr(oid);
			if (instace_id==null)
			{				
				// error while retrieving the server's instance id
				rLogger.log(2,"3575097",new Object[]{oid});
				throw new pulseSNMPException(2);
			}			
			
			String indicator_id = getIndicatorIdStr(oid.toString());
			if (indicator_id==null)
			{				
				// error while retrieving the indicator_id
				rLogger.log(2,"3575098",new Object[]{oid});
				throw new pulseSNMPException(2);
			}
			
            String nodeId = null;
            
            // Any failure in the node lookup, checked or unchecked, becomes error code 2, the same
            // code used for an unparsable OID.
            try {
                nodeId = this.getNodeId(indicator_id, instace_id);
            }catch(Exception ex) {
                throw new pulseSNMPException(2);
            }

			// first trying to take the data from the existing nodes object (the data is running)
			metric = Nodes.getMetric(nodeId,indicator_id); 
		
			// Code 0 is used only when neither the in-memory store nor the database yields the
			// metric.
			if (metric==null)
			{
				// still no object is found -> trying to take the data from the i3Alerts table
				metric = getMetricData(nodeId,indicator_id); 
				if (metric==null) 
				{
					// still no metric/indicator found
					rLogger.log(2,"3575074",new Object[]{instace_id, indicator_id ,nodeId ,oid});
					throw new pulseSNMPException(0);
				} 
			} 
			return metric;
		} catch (pulseSNMPException ee) {
			throw ee;
		}
	}
	
	/** Retrieves the value of the OID from the SNMP table
	 * returns the value string.
	 */
	public String getOidValue (String oid, Metric metric) throws pulseSNMPException
	{	
		String value = dispatchGetFunction(oid, metric);
		return value;
	}
	
	/** Sets the value for an OID
     */
    public void setOidValue (String oid, String valueStr) throws pulseSNMPException {

        // Repeats getMetric's parsing so that a malformed OID fails with code 2 before any lookup.
        String instace_id = getInstaceIdStr(oid);
        if (instace_id==null)
        {               
            // error while retrieving the server's instance id
            rLogger.log(2,"3575097",new Object[]{oid});
            throw new pulseSNMPException(2);
        }    
        
        String indicator_id = getIndicatorIdStr(oid.toString());
        if (indicator_id==null)
        {               
            // error while retrieving the indicator_id
            rLogger.log(2,"3575098",new Object[]{oid});
            throw new pulseSNMPException(2);
        }
        String nodeId = this.getNodeId(indicator_id, instace_id);

        // getMetric resolves the node a second time; even when it succeeds, dispatchSetFunction
        // below rejects the write.
        Metric metric = getMetric(oid); // set is not allowed in i3Alerts
        dispatchSetFunction(oid, metric, valueStr, nodeId, indicator_id);         
    }

    private void dispatchSetFunction (String oid, Metric metric,  String valueStr, String nodeId, String indicator_id) throws pulseSNMPException
    {    
        // Every call ends here with code 1. A set on a valid, existing metric therefore reports 1,
        // distinct from 2 for bad OIDs and 0 for missing metrics.
        throw new pulseSNMPException(1);
    }

    
	public String dispatchGetFunction (String oid, Metric metric) throws pulseSNMPException
	{	
		// A 14th token that is not an integer throws NumberFormatException out of this method
		// rather than pulseSNMPException.
		int function_id = getFunctionId(oid);
		String value = "No such PULSE OID in MIB file"; 
		switch (function_id)
		{
			case FUNCTION_VALUE:
				value = metric.getValueStringByAlert(metric.alert);
			    break; 
			 
			case FUNCTION_ALERT:					
				value = metric.getStatusAlertString (metric.alert); 
				break;

			case FUNCTION_SAMPLE_RATE:
				value = metric.samplingRate; 		
				break;

			case FUNCTION_THRESHOLD_WARNING:		
				value = metric.warningThreshold; 		
				break;

			case FUNCTION_THRESHOLD_CRITICAL:
		 		value = metric.criticalThreshold;
				break;
			case FUNCTION_IS_ENABLED:
					// A case-insensitive "Y" gives "yes"; any other value, including an empty
					// string, gives "no". A null field throws.
					value = metric.isEnabled.equalsIgnoreCase("Y")?"yes":"no";
				break;

			case FUNCTION_ACTUAL_SAMPLE_TIME:
				if (metric.actualSampleTime==null){
					value= "N/A";
				}
				else {
					value = metric.getDateFormat(metric.actualSampleTime); 		
				}

				// Only the sample time, metric name and instance name have spaces replaced by the
				// configured blank replacer. Technology, machine, apptier and environment values
				// are returned as stored.
				value = value.replace(' ', PulseSnmpConfig.getGetSetDynamicParamBlankReplacer());
				break;

			
			case FUNCTION_METRIC_NAME:											
				value = metric.metricName;
				value = value.replace(' ', PulseSnmpConfig.getGetSetDynamicParamBlankReplacer());
				break;
				
			case FUNCTION_INSTANCE_NAME:		
				value =  metric.instanceName;
				value = value.replace(' ', PulseSnmpConfig.getGetSetDynamicParamBlankReplacer());
				break;

			case FUNCTION_TABLE:							
				// getMetricItems returns null for a bad item number or a missing item, and that
				// null is reported as code 2.
				value =  getMetricItems (oid,metric);
				if (value==null)
				{
					// NO_SUCH_NAME (an error while getting tables)
					throw new pulseSNMPException(2);
				}
				break;
				
			case FUNCTION_TECHNOLOGY:	
				value =  metric.technologyName;
				break;

			case FUNCTION_MACHINE:					
				value =  metric.serverMachineName;				
				break;

			case FUNCTION_APPTIER:		
				value =  metric.getApptierName(true);				
				break;

			case FUNCTION_ENVIRONMENT:
				value =  metric.getEnvironmentName(true);				
				break;

			case FUNCTION_METRIC_ID:					
					value =  metric.metricId;				
				break;

			// Also reached when getFunctionId returns FAILED for an OID shorter than 14 tokens.
			default:
  			    // no such function id
				rLogger.log(2,"3575066",new Object[]{oid});
				throw new pulseSNMPException(2);
					
		}
	
		return value;
	}

	/** Parsing and returning the instance id from the request OID
	 * 
	 * returns the instance id
	 */	
	private String getInstaceIdStr (String oid)
	{
		// Counting starts at 1 to match the placement constants. For example, in
		// 1.3.6.1.4.1.2608.1000.1.1.1.5.7.2 the 12th token is 5, the 13th is 7 and the 14th is 2.
		int		index  = 1;
		String current_value = null;

		StringTokenizer tokenizer = new StringTokenizer(oid,".");
		while (tokenizer.hasMoreElements())
		{
			current_value = tokenizer.nextToken();		
			if (index == OID_INSTACE_PLACEMENT)
			{
				return current_value;
			}
			index++;
		}
		return null;
	}
	
	/** Parsing and returning the indicator id from the request OID
	 * 
	 * returns the indicator id
	 */	
	private String getIndicatorIdStr (String oid)
	{
		int		index  = 1;
		String current_value = null;

		StringTokenizer tokenizer = new StringTokenizer(oid,".");
		while (tokenizer.hasMoreElements())
		{
			current_value = tokenizer.nextToken();		
			if (index == OID_INDICATOR_PLACEMENT)
			{
				return current_value;
			}
			index++;
		}
		return null;
	}
	
		
	/** Retrieving UI table data from DB
	 */
	private  Metric getMetricData (String node_id,String indicator_id)
	{
		Connection conn = null;
		Metric metric = null;
		try
		{
																		
			// Borrows a pooled connection named "pf" and returns it in finally even when the query
			// throws. Any error is logged and turned into null, which getMetric reports as code 0.
			conn=  mConnectionPool.getConnection("pf", true);
			RequestHandler logic = new RequestHandler();
			metric = logic.snmpGetValue (indicator_id, node_id, conn);
            return metric;
		}
		catch(Exception ex)
		{
			rLogger.log(2,"3575026", ex);			
			return null;
		}
		finally
		{
			try
			{
				if (conn !=null)
				{
					mConnectionPool.freeConnection("pf", conn);
				}
			}
			catch (Exception e)
			{
				rLogger.log(2,"3575027", e);
			}
		
		}
	}
	
	/** returns the next OID for the entry.
	 * 
	 * returns string of the oid
	 */	
	public String getNextOid (String oid, List<?> metricItems)
	{
		try
		{
			// A non-numeric function token throws here and is caught below, giving the root OID.
			int function_id = getFunctionId(oid);
			switch (function_id)
			{
				case FUNCTION_VALUE:
					// removeLastOid drops the final token, so for a 14-token OID this swaps the
					// function id: ...5.7.0 becomes ...5.7.1.
					return new StringBuffer().append(removeLastOid(oid)).append(".").append(FUNCTION_ALERT).toString();
				case FUNCTION_ALERT:
					return new StringBuffer().append(removeLastOid(oid)).append(".").append(FUNCTION_SAMPLE_RATE).toString();
				case FUNCTION_SAMPLE_RATE:
					return new StringBuffer().append(removeLastOid(oid)).append(".").append(FUNCTION_THRESHOLD_WARNING).toString();
				case FUNCTION_THRESHOLD_WARNING:
					return new StringBuffer().append(removeLastOid(oid)).append(".").append(FUNCTION_THRESHOLD_CRITICAL).toString();
				case FUNCTION_THRESHOLD_CRITICAL:
					return new StringBuffer().append(removeLastOid(oid)).append(".").append(FUNCTION_IS_ENABLED).toString();
				case FUNCTION_IS_ENABLED:
				    return new StringBuffer().append(removeLastOid(oid)).append(".").append(FUNCTION_ACTUAL_SAMPLE_TIME).toString();				    
				case FUNCTION_ACTUAL_SAMPLE_TIME:
				    return new StringBuffer().append(removeLastOid(oid)).append(".").append(FUNCTION_METRIC_NAME).toString();				    
				case FUNCTION_METRIC_NAME:
				    return new StringBuffer().append(removeLastOid(oid)).append(".").append(FUNCTION_INSTANCE_NAME).toString();
				case FUNCTION_INSTANCE_NAME:
					// After the instance name (8), the walk enters the table at its first item:
					// the prefix plus .9.1.1.1, a 17-token OID.
					return new StringBuffer().append(removeLastOid(oid)).append(".").append(FUNCTION_TABLE).append(".1.1.1").toString();
				default:	
				
					if (metricItems == null)
					{
						return OID_PRECISE;
					}
				
					// Counts the tokens and keeps the last one as an Integer. A non-numeric token
					// throws and falls to the catch.
					StringTokenizer tokenizer = new StringTokenizer(oid,".");
					
					Integer current_value = null;

					int index = 0;
					while (tokenizer.hasMoreElements())
					{
						current_value = new Integer(tokenizer.nextToken());
						index++;
					}
				
					// Shorter table OIDs of 14, 15 or 16 tokens are padded with .1 segments to
					// reach the first item at 17 tokens, but only when the list is non-empty.
					switch (index)
					{
						case  OID_TABLE_COLUMN_PLACEMENT:
							if (metricItems.size() > 0)
							{						
								return new StringBuffer().append(oid).append(".1.1.1").toString();	
							}
							else
							{
								return OID_PRECISE;
							}						
					
						case OID_TABLE_COLUMN_ENTRY_PLACEMENT: 
				    		if (metricItems.size() > 0)
							{
								return new StringBuffer().append(oid).append(".1.1").toString();	
							}
							else
							{
								return OID_PRECISE;
							}

						case OID_TABLE_COLUMN_TEXT_PLACEMENT: 
							if (metricItems.size() > 0)
							{
								return new StringBuffer().append(oid).append(".1").toString();								
							}
							else
							{
								return OID_PRECISE;
							}
				
						// Items are 1-based. With 5 items, ...9.1.1.3 becomes ...9.1.1.4, while
						// ...9.1.1.5 returns the root because 5 is not greater than 5.
						case DIGITS_OID_IN_COLUMN_TABLE :
							if (metricItems.size() > current_value.intValue())
							{						
								oid = removeLastOid(oid);
								int tmp = current_value.intValue()+1;
								String s = new StringBuffer().append(oid).append(".").append(tmp).toString();								
							 return s;
							}
							else
							{
								return OID_PRECISE;
							}
					}
			}
		}
		catch (Exception e)
		{
			rLogger.log(2,"3575052");
			return OID_PRECISE;
		}
		// Reached when a default-branch OID has a token count other than 14–17; the caller then
		// gets null rather than the root.
		return null;
	}

	/** returns the sub oid function id.
	 * 
	 * returns the number of the function
	 */	
	private int getFunctionId (String oid )
	{
		int		index  = 1;
		String current_value = "999";

		StringTokenizer tokenizer = new StringTokenizer(oid,".");
		while (tokenizer.hasMoreElements())
		{
			current_value = tokenizer.nextToken();		
			if (index == OID_FUNCTION_PLACEMENT)
			{
				return Integer.parseInt (current_value);
			}
			index++;
		}
		// Fewer than 14 tokens.
		return FAILED;
	}
	
	/** Removes the last part of the OID; the result starts with a dot
	 * 
	 */
	private String removeLastOid (String oid)
	{
		Integer current_value = new Integer (0);
		
		StringTokenizer tokenizer = new StringTokenizer(oid,".");
		int total = tokenizer.countTokens();
		
		String new_string = "";
		int index = 1;
		while (tokenizer.hasMoreElements())
		{
			current_value = new Integer (tokenizer.nextToken());
			if (index == total)
			{
				break;
			}
				
			new_string = new StringBuffer().append(new_string).append(".").append(current_value.toString()).toString();

			index++;
		}
		return new_string;
	}
	
	/** Function retrieves the metric item from the element table
	* 
	 * returns the item text
	*/
	private String getMetricItems(String oid, Metric metric) {
		String text = null;
		try {
			// Example: ...9.1.1.3 gives item number 3, which reads position 2, because
			// getSNMPGETItem is called with a 0-based position.
			int itemNumber = getItemNumberFromOid(oid);
			if (itemNumber == FAILED) {
				rLogger.log(2, "3575068", new Object[] { oid, metric.metricId, metric.metricName, metric.instanceId, metric.instanceName });
				return null;
			} else {
				text = metric.getSNMPGETItem(itemNumber-1, metric);
				if (text != null) {
					return text; 
				} else {
					rLogger.log(2, "3575071", new Object[] { oid });
				}
			}
		} catch (Exception e) {
			rLogger.log(2, "3575019", e);
			return null;
		}
		return null;
	}	
	
	/** retrieves the item number from the OID
	 * 
	 *  returns the number of the oid, or failed code
	 */
	private int getItemNumberFromOid(String oid ) {
		int		index  = 1;
		Integer current_value = new Integer (0);
		
		StringTokenizer tokenizer = new StringTokenizer(oid,".");
		while (tokenizer.hasMoreElements())
		{
			current_value = new Integer (tokenizer.nextToken());		
			if (index == DIGITS_OID_IN_COLUMN_TABLE)
			{
				return current_value;
			}
			index++;
		}
		
		// After the loop, index is the token count plus one, so this tests for exactly 16 tokens,
		// which counts as item 1. Any other count below 17 returns FAILED.
		if (index - 1 == OID_TABLE_COLUMN_VALUE_PLACEMENT)
		{
			return 1;
		}		
		return FAILED;
		
	}

	/** returns the current oid for the selected parameter
	 * 
	 * returns node oid
	 */	
	public String getCurrentOid(String oid, List<?> metricItems) {
		try {
			// Scalar function ids return the OID unchanged; only the table id and unparsed values
			// reach the default branch.
			int function_id = getFunctionId(oid);

			switch (function_id) {
			case FUNCTION_VALUE:
			case FUNCTION_ALERT:
			case FUNCTION_SAMPLE_RATE:
			case FUNCTION_THRESHOLD_WARNING:
			case FUNCTION_THRESHOLD_CRITICAL:
			case FUNCTION_IS_ENABLED:
			case FUNCTION_ACTUAL_SAMPLE_TIME:
			case FUNCTION_METRIC_NAME:
			case FUNCTION_INSTANCE_NAME:
			case FUNCTION_TECHNOLOGY:
			case FUNCTION_MACHINE:
			case FUNCTION_APPTIER:
			case FUNCTION_ENVIRONMENT:
			case FUNCTION_METRIC_ID:
				return oid;

			default:

				// A null metricItems throws NullPointerException at size(); the catch turns that
				// into the root OID.
				StringTokenizer tokenizer = new StringTokenizer(oid, ".");

				int index = 0;
				while (tokenizer.hasMoreElements()) {
					tokenizer.nextToken();
					index++;
				}

				switch (index) {
				// Uses the same padding as getNextOid, but a 17-token item OID is returned as it
				// is, with no check against the list size.
				case OID_TABLE_COLUMN_PLACEMENT:
					if ((metricItems.size()) > 0) {
						return new StringBuffer().append(oid).append(".1.1.1").toString();
					} else {
						return OID_PRECISE;
					}

				case OID_TABLE_COLUMN_ENTRY_PLACEMENT: 
					if (metricItems.size() > 0) {
						return new StringBuffer().append(oid).append(".1.1").toString();	
					} else {
						return OID_PRECISE;
					}

				case OID_TABLE_COLUMN_TEXT_PLACEMENT:
					if (metricItems.size() > 0) {
						String s = new StringBuffer().append(oid).append(".1").toString();
						return s;
					} else {
						return OID_PRECISE;
					}

				case DIGITS_OID_IN_COLUMN_TABLE:
					return oid;

				default :
					return OID_PRECISE;
				}
			}
		} catch (Exception e) {
			rLogger.log(2, "3575052");
			return OID_PRECISE;

		}
	}

	/** retrieves the node id
	 * 
	 * returns the node id
	 */
	private String getNodeId(String indicator_id, String instace_id) throws pulseSNMPException {
		Connection conn = null;
        String nodeId = null;
		try {

			// The in-memory node map is tried first; the database is queried only when it has no
			// entry.
			nodeId = Nodes.getNodeIdByInstanceAndMetric(String.valueOf(instace_id), String.valueOf( indicator_id));
			if (nodeId == null) {
			  nodeId = "-99";
			  // The connection obtained here is released in the finally block through
			  // mConnectionPool under the name "pf".
			  conn = DataController.getConnection();
			  RequestHandler logic = new RequestHandler();
				nodeId = logic.snmpGetNodeId(indicator_id, instace_id, conn);
			}

		} catch (Exception e) {
			rLogger.log(2, "3575073", new Object[] { instace_id, indicator_id });
			// Any lookup failure, from memory or the database, becomes code 2; getMetric wraps it
			// again with the same code.
			throw new pulseSNMPException(2);
		} finally {
			try {
				if (conn != null) {
					mConnectionPool.freeConnection("pf", conn);
				}
			} catch (Exception e) {
				rLogger.log(2, "3575078", e);
			}
		}
        return nodeId;
	}


}
