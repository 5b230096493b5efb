/*
 * Keeps one process-wide cache of the links between instances, environments and application tiers,
 * loaded from the database. updateInstanceAppCache runs query 1001, turns each row into an
 * InstanceConnection and groups them by instance id in a new map; the lookup methods then read
 * that map. Every public instance method synchronizes on the single cache object, so a reload and
 * a lookup never interleave. updateInstanceAppCache must run before any lookup, since the map
 * stays null until then.
 */
package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.data.DataController;
import com.sydalia.pulse.pulsefocal.data.Query;
import com.sydalia.shared.util.logger.wrapper.LogServices;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InstanceAppCache {

	/**
	 * These are 1-based column positions in the result of query 1001, as ResultSet getters expect,
	 * so they must follow that query's select order.
	 */
	private static final int INSTANCE_ID_COLNUM = 1;
	private static final int ENVIRONMENT_ID_COLNUM = 2;
	private static final int ENVIRONMENT_NAME_COLNUM = 3;
	private static final int APPTIER_ID_COLNUM = 4;
	private static final int APPTIER_NAME_COLNUM = 5;
	private static final int INSTANCE_NAME_COLNUM = 6;
	private static final int MAIN_ENVIRONMENT_ID_COLNUM = 7;
	private static final int LOAD_ENV_QUERY_ID = 1001;

	/**
	 * Set once by getInstance.
	 */
	private static InstanceAppCache cache = null;
	/**
	 * Copied when the class is initialised, so a later reassignment of FocalController.rLogger is
	 * not seen here.
	 */
	private static LogServices rLogger = FocalController.rLogger;
	
	/**
	 * Maps instance id to every link row for that instance, in row order, and is replaced as a
	 * whole on each reload.
	 */
	private Map<Integer,List<InstanceConnection>> instancesDetails ;

	/**
	 * One query row links an instance to one environment and one app tier. Each row's two
	 * environment ids are held together in an envTranslation.
	 */
	public class InstanceConnection {
	    
	    private int m_instanceId;
        private String m_environmentName;
        private int m_apptierId;
        private String m_apptierName;
        private String m_instanceName;
        private envTranslation env;
        
        /**
         * The argument order differs from the column order. updateInstanceAppCache reads each
         * column by its constant and passes the values in this order.
         */
        public InstanceConnection(int instanceId, int environmentId, int mainEnvId, String environmentName, int apptierId, String apptierName, String instanceName){
            m_instanceId = instanceId;
            m_environmentName = environmentName;
            m_apptierId = apptierId;
            m_apptierName = apptierName;
            m_instanceName = instanceName;
            env = new envTranslation(environmentId, mainEnvId);
          
        }
        public int getInstanceId() {
            return m_instanceId;
        }
        public int getEnvironmentId()  {
            return env.getEnvironmentId();
        }
        public int getMainEnvironmentId() {
            return env.getmainEnhvId();
        }
        public String getEnvironmentName() {
            return m_environmentName;
        }
        public int getApptierId() {
            return m_apptierId;
        }
        public String getApptierName(){
            return m_apptierName;
        }
        public String getInstanceName() {
            return m_instanceName;
        }
        /**
         * LogCache uses this text, which leaves out the main environment id.
         */
        public String toString() {
            return new StringBuffer().append("instanceId: ").append(m_instanceId)
                .append(" instanceName: ").append(m_instanceName).append(" environmentId: ").append(env.getEnvironmentId())
                .append(" environmentName: ").append(m_environmentName).append(" apptierId: ").append(m_apptierId)
                .append(" apptierName: ").append(m_apptierName)
                .toString(); 
        }
	}
	
	/**
	 * Pairs a row's environment id with the main environment id read from the same row.
	 */
	public class envTranslation {
        private int m_environmentId;
        private int m_mainEnhvId;
        
        public envTranslation(int environmentId, int mainEnvId){
            m_environmentId = environmentId;
            m_mainEnhvId = mainEnvId;
        }
        public int getEnvironmentId() {
            return m_environmentId;
        }
        public int getmainEnhvId()  {
            return m_mainEnhvId;
        }
	}
	
	
	private InstanceAppCache() {
		

	}

	/**
	 * The method is synchronized on the class, so concurrent first calls still create only one
	 * cache. It does not load any data.
	 */
	public static synchronized InstanceAppCache getInstance() {

		if (cache == null) {
			cache = new InstanceAppCache();
		}

		return cache;
	}

	public synchronized void updateInstanceAppCache() {

		Connection con = null;
		PreparedStatement pStmt = null;

		try {
		    // The new map is assigned before the query runs. If loading fails, lookups see only
		    // the rows read before the failure.
		    instancesDetails = new HashMap<Integer, List<InstanceConnection> >();
		    
			con = DataController.getConnection();
			Query query = new Query(LOAD_ENV_QUERY_ID);
			pStmt = query.prepareQuery(con);

			ResultSet rs = query.processQuery(con, pStmt, null);

			while (rs.next())
			{
			    int instanceId = rs.getInt(InstanceAppCache.INSTANCE_ID_COLNUM);
			    int envId = rs.getInt(InstanceAppCache.ENVIRONMENT_ID_COLNUM);
			    int mainEnvId = rs.getInt(InstanceAppCache.MAIN_ENVIRONMENT_ID_COLNUM);
			    String envName = rs.getString(InstanceAppCache.ENVIRONMENT_NAME_COLNUM);
			    String instanceName = rs.getString(InstanceAppCache.INSTANCE_NAME_COLNUM);
			    int appID =  rs.getInt(InstanceAppCache.APPTIER_ID_COLNUM);
			    String appName = rs.getString(InstanceAppCache.APPTIER_NAME_COLNUM);
			    InstanceConnection instanceCon = new InstanceConnection(instanceId, envId, mainEnvId, envName, appID, appName, instanceName);
			    // For example, rows (5, envA) and (5, envB) give key 5 the list [envA link, envB
			    // link].
			    this.addInstanceConnectionToMap(instanceCon, instanceId);
			}
			
			this.LogCache();
	
		} catch (Exception e) {

			// Load errors are logged, not thrown, so callers cannot tell a failed reload from an
			// empty one.
			rLogger.log(1, "3555053", e);
		} finally {

			// Cleanup failures are only logged at finer level.
			try {

				if (pStmt != null) {
					pStmt.close();
				}

				DataController.freeConnection(con);
			} catch (Exception cpe) {

				FocalController.rLogger.finer("3560015"+
						": Error during Free Connection operation",
						cpe);
			}

		}

	}

	/**
	 * Creates the instance's list the first time its id is seen and appends after that, so no list
	 * in the map is ever empty.
	 */
	private void addInstanceConnectionToMap(InstanceConnection inCon, int instanceId) {
	    
	    List<InstanceConnection> instanceList = null;
	    Integer key = new Integer(instanceId);
	    instanceList =  instancesDetails.get(key);
	    if (instanceList == null){
	        instanceList = new ArrayList<InstanceConnection>();
	        instancesDetails.put(key, instanceList);
	    }
        instanceList.add(inCon);
	}
	/**
	 * Builds one string with a newline before each link, walking the HashMap values in its own
	 * unspecified order, and logs it once. An empty cache logs an empty string.
	 */
	private void LogCache() {
	    String logMessage = new String();
	    if (instancesDetails != null) {
	        Collection<List<InstanceConnection>>  instanceCollection = instancesDetails.values();
	        List<InstanceConnection> insList;
	        InstanceConnection iCon;
	        String iConStr; 
	        Iterator<List<InstanceConnection>> itr = instanceCollection.iterator();
	        while(itr.hasNext()) {
	            insList = itr.next();
	            for(int i = 0; i < insList.size(); i++) {
	                iCon = insList.get(i);
	                iConStr = iCon.toString();
	                logMessage = new StringBuffer().append(logMessage)
	                                  .append("\n").append(iConStr).toString();
	            }
	        }
	    }
	    rLogger.log(4, "3555054", new Object[]{ logMessage });
	}
	
    
	/**
	 * The int key autoboxes to the same Integer used when storing. Names are returned in row order
	 * with duplicates kept, and an unknown instance gives an empty list.
	 */
	public synchronized List<String> getInstanceEnvironments(int instanceId) {
	    List<InstanceConnection> insCon = this.instancesDetails.get(instanceId);
	    ArrayList<String> envs = new ArrayList<String>();
	    if (insCon != null) {
            for(int i=0; i<insCon.size(); i++) {
                String env = insCon.get(i).getEnvironmentName();
                envs.add(env);
            }
	    }
	        
	    return envs; 
	}
	
	
	/**
	 * Index 0 is safe because stored lists are never empty. The method returns 0 for an unknown
	 * instance, which cannot be told apart from a real environment id of 0.
	 */
	public synchronized int getInstanceFirstEnvironmentId(int instanceId) {
        List<InstanceConnection> insCon = this.instancesDetails.get(instanceId);
        int firstEnvId = 0;
        if (insCon != null) {
            firstEnvId = insCon.get(0).getEnvironmentId();   
        }
            
        return firstEnvId; 
    }

	/**
	 * The id arrives as text, so a non-numeric value throws NumberFormatException. Names are
	 * matched exactly and case-sensitively, and the first matching link in row order is returned,
	 * or null if none matches.
	 */
	public synchronized InstanceConnection getInstanceConnectionToEnvironment(String instanceId, String environment) {
	    int instanceIdKey = Integer.parseInt(instanceId);
	    List<InstanceConnection> insCon = this.instancesDetails.get(instanceIdKey);
	    if (insCon != null) {
	           for(InstanceConnection thisCon : insCon)  {
	               if (thisCon.getEnvironmentName().equals(environment))
	                   return thisCon;
	           }   
        }
	    return null; 
	}
	
	
    
    /**
     * Returns app tier names in row order, one per link with duplicates kept. An unknown instance
     * gives an empty list.
     */
    public synchronized List<String> getInstanceApptiers(int instanceId) {
        List<InstanceConnection> insCon = this.instancesDetails.get(instanceId);
        ArrayList<String> apps = new ArrayList<String>();
        if (insCon != null) {
            for(int i=0; i<insCon.size(); i++) {
                String app = insCon.get(i).getApptierName();
                apps.add(app);
            }
        }
            
        return apps; 
    }	
    
    /**
     * The name is taken from the first link only. The method returns null for an unknown instance.
     */
    public synchronized String getInstanceName(int instanceId) {
        String instanceName = null;
        List<InstanceConnection> insCon = this.instancesDetails.get(instanceId);
        if ((insCon != null) && (insCon.size() != 0)) {
            InstanceConnection ins = insCon.get(0);
            if (ins != null){
                instanceName = ins.getInstanceName();   
            }
        }
        return instanceName;         
    }
}
