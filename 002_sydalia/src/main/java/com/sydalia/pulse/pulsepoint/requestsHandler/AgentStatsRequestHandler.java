/*
 * Records an availability row for each monitored instance on every run. serverClassFunction opens
 * the "pw" connection with auto-commit off, stamps the run time in local time and in GMT,
 * refreshes the classification mapping and calls getData. getData walks the enabled, monitored,
 * undeleted instances, asks getAvailabilityForInstance for a status string and writes 1 or 0 per
 * instance through insertRecords. OS instances are judged by counting statistics rows in the hour
 * before the GMT run time, and other technologies by sampling their Availability indicator from
 * the node indicator list. The connection and both timestamps are instance fields that
 * serverClassFunction must set before the other methods run, and releaseResources frees them
 * afterwards.
 */
package com.sydalia.pulse.pulsepoint.requestsHandler;

import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.pulse.pulsepoint.sampler.Indicator;
import com.sydalia.pw.agents.AgentAvailability;
import com.sydalia.pw.agents.ClassificationMapping;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.time.DateUtil;
import com.sydalia.shared.util.time.I3Time;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

public class AgentStatsRequestHandler  implements ServerClassInterface {

	private static LogServices logger = LogWizard.getLogger("com.sydalia.alerts.informpoint.requestsHandler", "PU", "PUPNT",true);
	private ConnectionManager m_cm = null;
    private Connection m_con = null;
    /**
     * Status strings produced by the lookups; getData treats only UP, or a sampled "0.0", as
     * available.
     */
    private static final String UP        = "0";
    private static final String UNKNOWN   = "1";
    private static final String DOWN      = "2";
    private static final int THRESHOLD_OS_CYCLES   =  120;
    /**
     * Local run time, written as PWAA_TIMESTAMP on every row of one run; the GMT copy only bounds
     * the OS statistics query window.
     */
    private Timestamp m_jobRunTime = null;
    private Timestamp m_jobRunTimeInGMT = null;
    /**
     * Returned when a technology has no Availability indicator; getData writes no row for such
     * instances.
     */
    private static String NO_AVAILABILITY = "NAV";
	
	
	public void serverClassFunction(ServerClassDataInterface myData)
			throws Exception {
		
		try {
			m_cm = ConnectionManager.getInstance();
	        m_con = m_cm.getConnection("pw");
	        m_con.setAutoCommit(false);
	        m_jobRunTime=new Timestamp(I3Time.getTime());
	        Calendar cal =  Calendar.getInstance();
	        // Offsets are in milliseconds, so a zone of +1 hour with daylight saving of +1 hour
	        // gives 7,200,000 ms, which becomes 120 minutes and a GMT time 120 minutes earlier
	        // than local.
	        int offset = cal.get(Calendar.DST_OFFSET) + cal.get(Calendar.ZONE_OFFSET);
	        int offsetMin = offset/(60*1000);
	        // A positive offset is subtracted to reach GMT; for a zero or negative offset, adding
	        // the negated minutes moves the time forward instead.
	        if (offsetMin > 0) {
		 	   m_jobRunTimeInGMT = DateUtil.DecreaseMinutes(m_jobRunTime, offsetMin);
	        }
	        else {
	        	 m_jobRunTimeInGMT = DateUtil.addMinutes(m_jobRunTime, -offsetMin);
	        }
	        System.out.println("-- m_jobruntime = "+ m_jobRunTime + "  m_jobrumtimeiniGMT = "+m_jobRunTimeInGMT);
	        // The mapping is refreshed with the same run time before availability is gathered.
	        updateMappingInDB(m_jobRunTime);
			getData();
			
			Element rootElement = new Element ("success");
			Document responseDocument = new Document(rootElement);
			myData.putXml(responseDocument);
			
		} catch (Exception e) {
			
			// Any failure, including the RuntimeException from getData, ends here without a
			// response document; the finally block still releases the connection.
			return;
		} finally {
			releaseResources();
		}
		
		
	}
	private void updateMappingInDB(Timestamp mDatajobRunTime)
	{
		ClassificationMapping.getInstanceMappingData(mDatajobRunTime);
	}
	
	private void releaseResources() {
		
		// Only m_cm is checked; the connection handed back under "pw" is whatever m_con holds.
		if (m_cm != null) {
			m_cm.freeConnection("pw", m_con);
			m_cm.release();
		}
		
	}
	/**
	 * Uses a fresh prepared statement per element and commits after each row because auto-commit
	 * is off, so a failure midway leaves earlier rows committed and surfaces as InfraException.
	 */
	private void insertRecords(ArrayList<AgentAvailability> agAvArr) throws InfraException
	{
		String insertQuery = "INSERT INTO PW_PWAA_AGENT_AVAILABILITY (PWAA_TIMESTAMP, PWAA_INCE_ID, PWAA_PROXY_ID, PWAA_AGENT_NAME, PWAA_AGENT_STATUS) VALUES (?,?,?,?,?)";	
	    try{
	    	// Acquires a connection itself only when no manager has been set yet, without changing
	    	// that connection's auto-commit setting.
	    	if( m_cm == null ) {
				 m_cm = ConnectionManager.getInstance();
				 m_con = m_cm.getConnection("pw");
			}
	    	if ((agAvArr != null) && (agAvArr.size() > 0)) {
	    		for(int i = 0; i < agAvArr.size(); i++) {
	    				PreparedStatement pstmt=null;
				        pstmt=m_con.prepareStatement(insertQuery);
				        pstmt.setTimestamp(1,m_jobRunTime);
				        pstmt.setLong(2,agAvArr.get(i).m_instanceId);
				        pstmt.setLong(3,agAvArr.get(i).m_proxyId);
				        pstmt.setString(4,agAvArr.get(i).m_agentName);
				        pstmt.setInt(5,agAvArr.get(i).m_agentStatus);
				        pstmt.executeUpdate();
				        pstmt.close();
				        m_con.commit();
	    		}
	    	}
	 
	 	} catch( Exception ex ) {
	 		throw new InfraException( ex, "Exception while inserting row into agent availability" );
	 	} 
	}
	private void getData()
	{	
		
		Statement stmt = null;
		String availability = UP;
		ArrayList <AgentAvailability> agAvArr = new ArrayList<AgentAvailability>();
		try {
			stmt = m_con.createStatement();
			
			//MN_INCE_INSTANCE for all enabled and not deleted instances
			ResultSet rset = stmt.executeQuery("SELECT INCE_TID, INCE_INPX_ID, INCE_INTE_CODE FROM MN_INCE_INSTANCE WHERE INCE_DELETED = 'F' AND INCE_ENABLED = 'T' AND INCE_MONITORED = 'T'");
			while(rset.next())
			{
				System.out.println("--in AgentStatsRequestHandler fetched instances--");
				
				long instanceId = rset.getLong(1);
				long proxy_id = rset.getLong(2);
				String pr_code = rset.getString(3);
				// av starts at 0, so UNKNOWN "1", DOWN "2" and any other sampled value record as
				// unavailable; for example "0.0" gives 1 and "2" gives 0.
				int av = 0;
				availability=getAvailabilityForInstance(instanceId,pr_code);
				
				if(!availability.equals(NO_AVAILABILITY))
				{
					if(availability.equals(UP) || availability.equals("0.0"))
						av=1;
					AgentAvailability agAv = new AgentAvailability(instanceId,proxy_id, pr_code,av);
					agAvArr.add(agAv);
					
					System.out.println("--In AgentStatsRequestHandler getData method, availability for instance = "+ instanceId + " is "+ av +" --");
				}
				else
				{
					 System.out.println("--In AgentStatsRequestHandler NO AVAILABILITY for this technology "+pr_code);
				}
			}
			stmt.close();
			rset.close();
			// Rows are inserted only after the whole result set has been read.
			if(agAvArr.size()>0)
			insertRecords(agAvArr);
			
		}
		
			catch(Exception sqle)
			{
				System.out.println("--in AgentStatsRequestHandler exception block for getdata--");
				if(stmt!=null)
				{
					try	{ stmt.close(); } 
					catch(Exception e) {}		
				}	
				// Wrapping in an unchecked exception lets the failure pass back to
				// serverClassFunction, whose catch ends the run.
				throw new RuntimeException(sqle);
			}
			
	}
		
		
		
	  

	/**
	 * result starts as UP, so UP is returned when indicators exist but none is found among the
	 * sampled ones, when the node list is empty, and when an exception occurs before sampling.
	 * NO_AVAILABILITY comes back only when the technology has no Availability indicator row.
	 */
	private String getAvailabilityForInstance(long instanceId, String pr_code)
	{
		Statement stmt = null;
		HashMap<Long, String> indicatorIds = new HashMap<Long, String>();
		String result = UP;
		try{
			System.out.println("--In AgentStatsRequestHandler entered getAvailabilityForInstance pr_code = "+ pr_code + "--");
			if(pr_code.equals("OS"))
			{
				result=getOSAgentData(instanceId);
				return result;
			}else{
				//fetching hte availability indicator for this technology
				
				PreparedStatement pstmt=m_con.prepareStatement("SELECT PUIN_INDICATOR_ID, PUIN_DATA_SOURCE  FROM PS_PUIN_INDICATORS where PUIN_INDICATOR_NAME = 'Availability' AND PUIN_TECHNOLOGY_ID = ?");
				stmt=pstmt;
				pstmt.setString(1, pr_code);
				ResultSet rset=pstmt.executeQuery();
				
				while (rset.next())
				{
					
					long indicator_id  = rset.getLong(1);
					String datasrc = rset.getString(2);
					indicatorIds.put(indicator_id, datasrc);	
				}
				stmt.close();
				rset.close();
				if(indicatorIds.size()>0)
				{
					// sampled indicators are keyed by indicatorId-instanceId-technology
					HashMap<String,Indicator> nodeIndList= Util.getNodeIndicatorList();
					if (nodeIndList != null && nodeIndList.size() > 0) {
						System.out.println("--In AgentStatsRequestHandler nodeindlist is not null and its size is = "+nodeIndList.size()+" and indicator fetched from db size is ="+indicatorIds.size());
						Indicator ind = null;
						// HashMap iteration order is unspecified, so when several indicators are
						// present which one is tried first is not fixed.
						Iterator <Long> i = indicatorIds.keySet().iterator();
						
						while(i.hasNext())
						{
							long ind_id= i.next();
							// For indicator 57, instance 9 and code "DB" the lookup key is
							// "57-9-DB".
							String ks =  ind_id +"-"+instanceId +"-"+ pr_code;
							ind = nodeIndList.get(ks);
							System.out.println("indicator key is "+ ks);
							if (ind != null)
							{
								long indicator_id = Long.parseLong(ind.indicatorId);
								// The stored indicator's own id must parse as a long and equal the
								// queried id; the first match is sampled and its string returned
								// at once.
								if(indicator_id == ind_id)
								 {
									System.out.println("--in AgentStatsRequestHandler matched indicator id is "+ ind_id);
									result = ind.sampleIndicatorByApiForAgentStats();
									System.out.println("result of sample is = "+ result);
									return result;
								}
							}
						}
						return result;
					}
					else {			
						return result;					
					}	
					
				}else
				{
					return 	NO_AVAILABILITY;
				}
				
				
				
			}
			
		}catch(Exception sqle){
			System.out.println("--In AgentStatsRequestHandler exception block = "+sqle.toString()+sqle.getLocalizedMessage()+ "--");
			sqle.printStackTrace();
			if(sqle.getStackTrace()!= null)
			{
			for (int i=0;i<sqle.getStackTrace().length;i++){
						 System.out.println("sqle trace:" + sqle.getStackTrace()[i]);
			   				}
			}
			if(stmt!=null)
			{
				try	{ stmt.close(); } 
				catch(Exception e) {}		
			}
			return result;
		}	
		
	}
	
	/**
	 * Counts statistics rows for the instance whose timestamp lies in the 60 minutes ending at the
	 * GMT run time; 108 or more rows gives UP and fewer gives DOWN. The bounds are embedded in
	 * Timestamp.toString() form, and a failed query returns DOWN.
	 */
	private String getOSAgentData(long instanceId) {
	
	String result = DOWN;
	try{
		Timestamp begin = DateUtil.DecreaseMinutes(m_jobRunTimeInGMT,60);
		Timestamp end = m_jobRunTimeInGMT;
		Statement st3 = m_con.createStatement();	
		ResultSet re3 = st3.executeQuery("select count(OSSS_PWII_INSTANCE_ID) from  PW_OSSS_SRV_STATISTICS_S where OSSS_TIMESTAMP between '" +begin.toString()+"' " + " and '" + end.toString() +"' and OSSS_PWII_INSTANCE_ID=" + instanceId);
		// A count query yields a single row, so this loop sets result once.
		while( re3.next() ){
			int availvalues = re3.getInt(1);
			if(availvalues >=108.0)
				result =  UP;
			else
				result =  DOWN;	
		}
		st3.close();
		}catch(SQLException sqle){
			logger.log(1,sqle.getMessage());
			return result;
		}
		return result;
	}
}
