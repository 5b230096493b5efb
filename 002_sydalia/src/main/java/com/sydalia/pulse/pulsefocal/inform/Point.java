package com.sydalia.pulse.pulsefocal.inform;

import com.sydalia.pulse.pulsefocal.util.Util;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks whether one installation is alive from its keep-alive results and holds the nodes that
 * belong to it.
 */
public class Point  implements Comparable<Object> {


	protected String m_installationId;      // The installation ID 
	protected Set<String> m_nodesSet;       // The nodes belonging to this point
	protected String m_status;              // "UP" or "DOWN"
	protected long m_upTime;
	protected long m_downTime;
	protected long m_lastCheckTime;
	protected int m_retries;
	public static final String UP = "UP";
	public static final String DOWN = "DOWN";
		
	public static final String RESAMPLE_AS_STARTUP = "RESAMPLE_AS_STARTUP";
	
	protected boolean m_needToRestart;		// in the event that its no frsh start,
											//this indicates if we need to reset all data points
	
	//Constructor, initialize all values, instantiate the set.
	public Point (String installationId){
		m_installationId = installationId;
		m_retries = 0;
		//By default all points are considered to be down at start up time.
		m_status = DOWN;
		//small initial capacity for the nodes set
		m_nodesSet = new HashSet<String>(7);
		
		
		m_upTime = 0;
		m_downTime = 0;
		m_lastCheckTime = 0;
		m_needToRestart = true;
	}
	
	/**
	 * Ordering is by node count, largest first, so sorting puts the points with the most nodes at
	 * the front.
	 */
	public int compareTo (Object o) {
		int thisSize = m_nodesSet.size();
		int oSize = ((Point)o).m_nodesSet.size();
		return oSize - thisSize;
	}
	
	//Check if we need to ping for this point
	public synchronized boolean needCheck(long checkInterval, long currTime, int numOfRetries){
		boolean result = false;
		//If the point is with status up
		if (m_status == UP) {
			// Comparing status with == works because it is only ever assigned the UP and DOWN
			// constants, and a DOWN point is never checked by this method.
			result = (currTime - m_lastCheckTime >= checkInterval
					// check again if we have not reached maximum retries
					//we check again only if this is not the first retry
					|| (m_retries > 0 && m_retries < numOfRetries));
		}
		return result;
	}
	
	//Update the status after the keep alive(i_am_alive).
	//m_lastCheckTime, m_retries and m_status are updated.
	public synchronized void updateStatus(boolean pingResult, int maxRetries){
		// Check times follow the synchronized clock offset from Util rather than plain local time.
		m_lastCheckTime =  Util.syncI3Time() + System.currentTimeMillis();
		if (pingResult) {
			m_retries = 0;
			if (m_status == DOWN) {
				m_status = UP;
				m_upTime = m_lastCheckTime;
			}
		} else {
			m_retries++;
			// Reaching maxRetries consecutive failures marks the point down, clears its nodes and
			// flags it for a restart.
			if (m_retries >= maxRetries) {
				shutdown();
			} 
		}
	}
	
	//Shutdown the point. Set status to "Down". Clear the points nodes.
	public synchronized void shutdown() {
		m_lastCheckTime = Util.syncI3Time() + System.currentTimeMillis();
		m_downTime=m_lastCheckTime;
		m_status = DOWN;
		m_nodesSet.clear();
		m_needToRestart = true;
	}
	
	//Returns the set of all nodes this point has.
	public Set<String> getNodesSet(){
		return m_nodesSet;
	}
	
	//Removes "node" if exists from the point's nodes set.
	public boolean removeNode(String node){
		Set<String> nodes = getNodesSet();
		return nodes.remove(node);
	}
	
	//Returns the point's installation ID
	public String getInstallationId(){
		return m_installationId;
	}
	
	//Returns the point's status.
	public synchronized String getStatus(){
		// While a restart is pending the reported status is RESAMPLE_AS_STARTUP whatever the
		// status really is, and the flag starts out true.
		if (m_needToRestart){
			return RESAMPLE_AS_STARTUP;
		}else {
			return m_status;
		}
	}
	
	public synchronized boolean isNeedToRestart(){
		return m_needToRestart;
	}
	
	public synchronized void setNeedToRestart(boolean flag){
		m_needToRestart = flag;
	}
	
	
	public boolean isUp(){
		return m_status == UP;
	}
	
}
