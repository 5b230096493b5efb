package com.sydalia.fs.reports.db;

import com.sydalia.fs.peri.PerformanceData;
import com.sydalia.fs.peri.PerformanceRetriever;
import com.sydalia.fs.util.PWUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AvailReporter extends AlertableReporter {
        
    //new events to parse - List String
    public static final String unavailEventsParam = "unavailEv"; 
    public static final String unavailabilityEvent = "event:"; //identify a row holding unavailability event data
    public static final String instanceSummary = "summary:"; //identify a row holding instance summary data
    
    //main structures
    protected ArrayList<String> events = null;
    protected HashMap<String, Integer> eventIds = null; // id of each event by its name

    //Counters (report-global: run-time all reports)
    private int[] numOfEvents = null; //num of events by type
    private int numOfEntities = 0; //num of entities overall (report-global: run-time all resources)
    private int currentNumOfEntities = 0; //num of entities of the current resource instance.
    private double sumAvailability = 0;
    private double minAvailability = 100;
    
    private double currentEntitySumAvail = 0.0; //sum of Availability for a specific entity (report-global: run-time)
    private double currentEntitySumHourCnt = 0.0; //accumulated Weight (in hours of report range) for a specific entity (report-global: run-time)
        
    //summary row structure holds a summary of entity availability per instance
    private Object currentInstance = null;
    private int numOfInstEntities = 0;
    private int numOfInstUnavailEntities = 0;
    private double sumInstAvailability = 0;
    private Object[] instanceSummaryRow = null;
    
    public AvailReporter(Integer contextId, Integer reportId, 
                         Connection conn, Map<String, Object> parameters)
                  throws SQLException {
        super(contextId, reportId, conn, parameters);         

        String eventList = getParameterValue(unavailEventsParam);        
        if(eventList != null) {
        	events = new ArrayList<String>();        
        	eventIds = new HashMap<String, Integer>();
        	parseListString(eventList, events, eventIds);
        	numOfEvents = new int[events.size()];  
        }
    }
    
    public void executeReport(String queryListStr) throws SQLException {
    	// if this is an event query ===>
    	if(!Character.isDigit(queryListStr.trim().charAt(0))) {
    		
    		if (events == null || events.size() == 0)
    			return;
    				
    		ResultSet eventsRes = null;
        	PreparedStatement pstmt = null;
        	Statement stmt = null;
        	try {    	    	
    		    // A '?' marks a parameterised query that takes the report start and end as binds 1
    		    // and 2.
    		    if(queryListStr.indexOf('?') != -1) {  	
    		    	pstmt = m_connection.prepareStatement(queryListStr);    		
    		    	PWUtil.setTimestamp(pstmt,1,startDate);
    		    	PWUtil.setTimestamp(pstmt,2,endDate);    	    	
    	    	    eventsRes = pstmt.executeQuery();
    		    } else {
    		    	stmt = m_connection.createStatement();    			
    		    	eventsRes = stmt.executeQuery(queryListStr);    			
    		    }
    		    
    		    int numOfCol = eventsRes.getMetaData().getColumnCount();
    		    while(eventsRes.next()){
    		    	m_isEmpty = false;
    		    	String eventType = eventsRes.getString(1);
    		    	// Rows of event types not listed in the unavailEv parameter are ignored,
    		    	// though any row still marks the report as not empty.
    		    	if(eventIds.containsKey(eventType)) {
    		    		    		    		
    		    		numOfEvents[eventIds.get(eventType).intValue()]++;
    		    		//add event row to resultSet array
    		    		resultRow = new Object[numOfCol+1];
    		    		// The marker in column 0 shifts the query columns by one, so the row holds
    		    		// numOfCol+1 slots.
    		    		resultRow[0] = unavailabilityEvent;
    		    		resultArray.add(resultRow);
    		    		for(int i=1;i<=numOfCol;i++){
    		    			resultRow[i] = eventsRes.getObject(i);
    		    		}   		    		   		    		
    		    	}
    		    }    		    
    		    postReportDataRetrieval();
    		    m_connection.commit();
    		}
    		finally {
    			if (eventsRes != null)
    	            eventsRes.close();
    			if (stmt != null)
    				stmt.close();    	        
    			if (pstmt != null)
    				pstmt.close();    	        
    		}
    		
    		return;
    	} 
    	
    	// else is a summary query
    	currentInstance = null; //init an holding structure for instance summary row
    	instanceSummaryRow = null;
    	currentNumOfEntities = 0;
    	
    	// The quoted token 'startDate' is replaced keeping its quotes: the substring keeps the
    	// opening quote and resumes at the closing one.
    	int stDateIdx = queryListStr.indexOf("'startDate'"); //replace start date in query with the real value
		if(stDateIdx != -1){
			String startDateStr = df.format(startDate);
			queryListStr = new StringBuffer().append(queryListStr.substring(0,stDateIdx+1)).append(startDateStr).append(queryListStr.substring(stDateIdx+"startDate".length()+1)).toString();
		}
		
    	super.executeReport(queryListStr);
    }
    
    protected void setCompletionAlgorithm(PerformanceRetriever pr) {
    	
    	// again, initiate to time range of the current report
    	pr.setCompletionAlgorithmNextValue(1, 1, numberOfEntityIds + 1, null);
    	
    	int numOfSumQueries = pr.numOfSummaryQueries();
    	
    	if(numOfSumQueries == 1){ // if only one summary query 
    		pr.setCompletionAlgorithmConstant(1, numberOfEntityIds + 3, numberOfEntityIds + 3,  new Double(100.0));// 100% availability
    		pr.setCompletionAlgorithmConstant(1, numberOfEntityIds + 4, numberOfEntityIds + 4,  new Double(24.0)); // times in hours (24)
    	} else { // multiple summary queries
    		pr.setCompletionAlgorithmConstant(2, 2, 2,  new Double(100.0));// 100% availability
    		pr.setCompletionAlgorithmConstant(2, 3, 3,  new Double(24.0)); // times in hours (24)
    	} 
    }
    
	protected int validateIds(Object[] ids) throws SQLException {
		
		// Entered once per new entity id row, so this closes the previous entity before the
		// counters for the new one are reset below; the last entity of a run is closed in
		// postReportDataRetrieval instead.
		if(currentInstance != null) {
			
			// An entity's average is its hour-weighted availability,
			// sum(availPct*hours)/sum(hours); e.g. 100% over 20h and 50% over 4h gives
			// (2000+200)/24 = 91.67%. A zero hour count divides by 1, so the average becomes the
			// raw sum.
			double currentEntityAvgAvail = currentEntitySumAvail / (currentEntitySumHourCnt != 0 ? currentEntitySumHourCnt : 1);
			if(currentEntityAvgAvail < 100.0) {
				numOfInstUnavailEntities++;
			}
			if(minAvailability > currentEntityAvgAvail) {
				minAvailability = currentEntityAvgAvail;
			}
			sumAvailability += currentEntityAvgAvail;
			sumInstAvailability += currentEntityAvgAvail;			
		}
		 
		// A change of instance (ids[0]) fills the pending summary row of the previous instance,
		// which was already added to resultArray, so its place in the output stays ahead of that
		// instance's rows.
		if(currentInstance == null || !currentInstance.equals(ids[0])) {
			if(instanceSummaryRow != null) {
				instanceSummaryRow[2] = new Integer(numOfInstEntities);
				instanceSummaryRow[3] = new Integer(numOfInstUnavailEntities);
				// numOfInstEntities is at least 1 here, since it is incremented for every entity
				// of the instance.
				instanceSummaryRow[4] = new Double(sumInstAvailability/numOfInstEntities);
				instanceSummaryRow = null;
			}
			currentInstance = ids[0];
			numOfInstEntities = 0;
			numOfInstUnavailEntities = 0;
			sumInstAvailability = 0;
		} 
		numOfEntities++;
		numOfInstEntities++;
		currentNumOfEntities++;
		
		// Must run after the previous entity was folded in above; setAdditionalData then
		// accumulates into these for the new entity.
		currentEntitySumAvail = 0.0;
		currentEntitySumHourCnt = 0.0;
		return super.validateIds(ids);
	}
    	    
    protected void postReportDataRetrieval() throws SQLException{
        clearSummaryResults();
        
        if (!m_isEmpty) {
        	PreparedStatement svstmnt = null;
            try {            
            	svstmnt = prepareInsertSummaryValues();
            	            	
            	if(events != null && events.size() != 0) {
            		
    	        	String evIncluded = repDict.get("${RepIncl}", reportParameters,null);//Report includes            		
        			
            		// Builds one sentence listing each event type with its count, separated by
            		// commas and ended with a period, and stores each count as its own summary
            		// value.
            		for(int i=0;i<events.size();i++){
            			if(i>0)
            				evIncluded = new StringBuffer().append(evIncluded).append(", ").toString();
        				
        				evIncluded = new StringBuffer().append(evIncluded).append(repDict.get(numOfEvents[i] == 0 ? "${NoEvIncluded}" : "${EvIncluded}",reportParameters, new Object[]{new StringBuffer().append("").append(numOfEvents[i]).toString(),repDict.getTranslatedStr(events.get(i)),numOfEvents[i] == 1 ? "${Event}" : "${EventPlur}"})).toString();

            			svstmnt.setString(4,new StringBuffer().append("").append(events.get(i)).toString());
    	                svstmnt.setDouble(5,numOfEvents[i]);
    	                svstmnt.executeUpdate();            				
        			}            		
            		evIncluded = new StringBuffer().append(evIncluded).append(".").toString();            		
            		summarySentencesArray.add(evIncluded);
            	}
            	//process the last entity of last instance
            	if(currentNumOfEntities > 0) {
            		// Same closing step as in validateIds, for the final entity, since no further
            		// id row arrives to trigger it.
            		double currentEntityAvgAvail = currentEntitySumAvail / (currentEntitySumHourCnt != 0 ? currentEntitySumHourCnt : 1);
        			if(currentEntityAvgAvail < 100.0) {
        				numOfInstUnavailEntities++;
        			}
        			if(minAvailability > currentEntityAvgAvail) {
        				minAvailability = currentEntityAvgAvail;
        			}
        			sumAvailability += currentEntityAvgAvail;
        			sumInstAvailability += currentEntityAvgAvail;        			
        			
        			//set pending results row with instance summary data
        			if(instanceSummaryRow != null) {
        				instanceSummaryRow[2] = new Integer(numOfInstEntities);
        				instanceSummaryRow[3] = new Integer(numOfInstUnavailEntities);
        				instanceSummaryRow[4] = new Double(sumInstAvailability/numOfInstEntities);
        				instanceSummaryRow = null;
        			}
            	}
            	// minAvailability starts at 100, so with entities all fully available it reports
            	// 100.
            	if(numOfEntities > 0){

            		double averageAvailability = sumAvailability / numOfEntities;         		
            		String entStat = repDict.get("${AvailSumm}", reportParameters,
                            new Object[]{new StringBuffer().append("").append(numOfEntities).toString(),
            				pctFormat.format(averageAvailability),
            				pctFormat.format(minAvailability),
                            numOfEntities == 1 ? entityDisp : entityPlural });
            				                   
            		svstmnt.setString(4,"entNum");
            		svstmnt.setDouble(5,numOfEntities);
	                svstmnt.executeUpdate();	                
	                
	            	svstmnt.setString(4,"availAvg");
	            	svstmnt.setDouble(5,averageAvailability);
	                svstmnt.executeUpdate();
	                
	                svstmnt.setString(4,"availMin");
	                svstmnt.setDouble(5,minAvailability);
	                svstmnt.executeUpdate();	                
    	        	            		
    	        	summarySentencesArray.add(entStat);
            	}           
            	
            	// Only the statement is closed; the connection is owned by the caller.
            	svstmnt.close();//ONLY close svstmnt (NOT m_connection)  
            	            	
            }
            catch (SQLException sqlExp){
                if(svstmnt != null)
                    svstmnt.close();
                throw sqlExp;
            }
            catch (Exception exp){
            	if(svstmnt != null)
                    svstmnt.close();
                // Other failures are rewrapped so callers only deal with SQLException.
                throw new SQLException(exp.getMessage());
            }
        }
        super.afterReportDataRetrieval();
    }
    
    
    // override this method to get the availability percentage 
    // and number of hours in the range
    // also fire an alert if needed 
    // and prepare the row for the instance summary if needed
    protected void setAdditionalData(Object[] ids,PerformanceData entityData, int nextBindVar) throws SQLException{
        double availThreshold = entityData.getSummaryDataDouble(1,numberOfEntityIds + 1);
		double availPct = 0.0, unavailPct = 0.0, hourCnt = 0.0;
		if(numberOfSummaryQueries == 1) {
			availPct = entityData.getSummaryDataDouble(1,numberOfEntityIds + 2);
			unavailPct = entityData.getSummaryDataDouble(1,numberOfEntityIds + 3);
			hourCnt = entityData.getSummaryDataDouble(1,numberOfEntityIds + 4);
		} else { // 2 queries
			availPct = entityData.getSummaryDataDouble(2,1);
			unavailPct = entityData.getSummaryDataDouble(2,2);
			hourCnt = entityData.getSummaryDataDouble(2,3);
		}
    	
		// Weighted by hours so entities whose rows cover different spans are averaged by time, not
		// by row count.
		currentEntitySumAvail += availPct * hourCnt;
		currentEntitySumHourCnt += hourCnt;
		
		// Alerts only when no unavailability was recorded yet availability is below the threshold,
		// and only if an alert metric parameter is given.
		if (unavailPct == 0.0 && availPct < availThreshold && getParameterValue("availmetric") != null) { //alert condition
    		sendAlert(ids[toAlertIdIndx-1], entityData.getSummaryDataString(1,toAlertIdIndx),getParameterValue("availmetric"),2/*sev*/,entityData.getTimestamp());
    	}
	    	
    	// One summary row per instance: created on the first entity data of an instance and left
    	// null until validateIds or postReportDataRetrieval fills indexes 2 to 4 and clears it.
    	if(instanceSummaryRow == null){ // no summary otherwise
	        							//	initiate instance summary row (will be set in validateIds method)
    		instanceSummaryRow = new Object[5];
            resultArray.add(instanceSummaryRow); // the object will be set later when all data will be available (validateIds method)
            instanceSummaryRow[0] = instanceSummary;
            instanceSummaryRow[1] = entityData.getSummaryDataObject(1,1);            
	    }	    	    	
    }   
}
