/*
 * Collects what one or more detectors found on target hosts: product instances grouped by server
 * name, servers keyed by main server name, connections, and local and remote sockets keyed by
 * integer. addInstance and addServer fill the collections one item at a time, while
 * addDetectorResponse merges another response's results into this one. Timing, probe execution
 * times and the target OS type are stored as the caller sets them. getPartialFailure checks the
 * gathered instances against the required output properties of a detector entry.
 */
package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.autodiscovery.topology.Connection;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.TopologyEntity;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

/**
 *	Abstract detector response class that contains definitions that 
 *	 are relevant for all detectors' responses. Before adding definitions, make sure 
 * 	 that the definitions are relevant for all of the detectors.
 * 
 */
public abstract class AbstractDetectorResponse implements DetectorResponse{

	/**
	 * TreeMap keeps server names sorted, so getPartialFailure reports servers in name order; with
	 * natural ordering a null server name cannot be a key.
	 */
	private Map <String, List<Instance>> m_instances = new TreeMap<String, List<Instance>>();

	/* Usually initialized in the constructor */
	private String m_technology;
	
	/**
	 * Holds one error only; addI3Error replaces any earlier one.
	 */
	private I3Error m_i3Error;
	
	private Date m_detectionStartTime=null; 

	private Date m_detectionEndTime=null; 

	private Map<String, String> m_totalProbeExecutionTimes;		
	
	/* Set from the probes manager when the detection ends */
	private String m_targetOSType;
	private Map<String, Server> m_servers = new HashMap<String, Server>();
	private List<Connection> m_connections = new ArrayList<Connection>();
	private Map<Integer, ADSocket> m_localSockets = new HashMap<Integer, ADSocket>();
	private Map<Integer, ADSocket> m_remoteSockets = new HashMap<Integer, ADSocket>();
	
	/* constants */
	public static final String HOME_DIRECTORY = "homeDir";
	public static final String VERSION = "version";
	public static final String DETECTED_VERSION = "adDetectedVersion";
	public static final String VERSION_NUM_BITS = "versionBitsNum";
	public static final String PORTS = "ports";
	
	public AbstractDetectorResponse(String technology){
		m_technology = technology;
	}
	
	public AbstractDetectorResponse(){
	}
	
	public String getTechnology(){
		return m_technology;
	}
	
	public void addInstance(Instance instance){
		// Copies the reported version into DETECTED_VERSION on the same instance object, so the
		// caller's instance changes too.
		String version = instance.getProperty(AbstractDetectorResponse.VERSION);		 
		if( version != null ) {
			instance.setProperty(AbstractDetectorResponse.DETECTED_VERSION,version);
		}
		
		String key = instance.getServerName();
		List<Instance> instances = m_instances.get(key);
		// The first instance for a server creates that server's list; later ones append, and
		// duplicates are kept.
		if( instances == null ){
			instances = new ArrayList<Instance>();	
			instances.add(instance);
			m_instances.put(key,instances);
		}
		else {
			instances.add(instance);
		}
	}
	
	public void addI3Error(I3Error error){
		m_i3Error = error;
	}
	
	public I3Error getI3Error(){
		return m_i3Error;
	}
	
	public Map<String, List<Instance>> getInstances(){
		return m_instances;
	}
	
	/**
	 * Expects serverName to be a key of the instances map and each of its instances to carry a
	 * productName; matching is exact and case-sensitive, unlike isTechnologyFound.
	 */
	public List<Instance> getServerProductInstances(String serverName, String productName){
		List<Instance> rc = new ArrayList<Instance>();
		List<Instance> instances = m_instances.get(serverName);
		for( Instance instance: instances ){
			String instanceProductName = instance.getProperty("productName");
			if( instanceProductName.equals(productName) ){
				rc.add(instance);	
			}
		}
		return rc;
	}
	
	public List<Instance> getInstancesOnServer(String hostName){
		return m_instances.get(hostName);
	}
	
	/**
	 * Stamps the current time; AbstractHostDetector.detect calls this before detection and
	 * setDetectionEndTime after processing.
	 */
	public void setDetectionStartTime(){
		m_detectionStartTime = new Date(); 
	}
	
	public Date getDetectionStartTime(){
		return m_detectionStartTime;
	}
	
	public abstract String toString(); 
	
	public void setTotalProbeExecutionTime(Map<String, String> probeExecutionTimes) {
		m_totalProbeExecutionTimes = probeExecutionTimes;
	}
	
	public Map<String, String> getTotalProbeExecutionTimes() {
		return m_totalProbeExecutionTimes;
	}
	
	public void setDetectionEndTime(){
		m_detectionEndTime = new Date(); 
	}
	
	public Date getDetectionEndTime(){
		return m_detectionEndTime;
	}
	
	public void setTargetOSType(String osType) {
		m_targetOSType = osType;		
	}

	public String getTargetOSType() {
		return m_targetOSType;
	}
	
	/* Reports, per instance, the required output properties of the detector entry
	 * that are missing or empty. Returns null when nothing is missing. */
	public String getPartialFailure(String msgCode) throws PssInternalException {
		StringBuffer rc = new StringBuffer();
		try {
			// The entry is looked up by message code and this response's target OS type, so
			// setTargetOSType must have been called first.
			DetectorsFactory factory = DetectorsFactory.getDetectorsFactory();
			String targetOSType = m_targetOSType;
			DetectorEntry detectorEntry = factory.getDetectorEntry(msgCode, targetOSType);
			String[] requriedOutProperties = detectorEntry.getRequiredOutProperties();
			Iterator<Entry<String,List<Instance>>> serversIterator = m_instances.entrySet().iterator();
			while( serversIterator.hasNext() ){
				Entry<String, List<Instance>> entry = serversIterator.next();
				String serverName = entry.getKey();
				List<Instance> currServerInstances = entry.getValue();
				int currNumOfInstances = currServerInstances.size();
				for( int i=0; i< currNumOfInstances; ++i){
					String missingInstanceProperties= "";
					Instance currInstance = currServerInstances.get(i);
					// A property counts as missing when it is null or empty. For required
					// {homeDir, ports} and an instance with only homeDir, the line reads "Required
					// output properties:ports,  were not found for instance:... on server:host".
					for( int j = 0; j < requriedOutProperties.length; ++j ) {
						String property = currInstance.getProperty(requriedOutProperties[j]);
						if( property == null || property.equals("")) {
							missingInstanceProperties = missingInstanceProperties
								+ requriedOutProperties[j] + ", ";
						}							
					}
					if( missingInstanceProperties.length() > 0 ){
						rc.append("Required output properties:" + missingInstanceProperties + 
								" were not found for instance:" + currInstance + " on server:" + 
								serverName + "\n");
					}
				}
			} 
		}
		catch( ADException e){
			// An ADException while loading the factory or the entry is reported as text in the
			// result rather than thrown.
			rc.append("Unable to load detectors factory");
		}
			
		// Null, not an empty string, signals that every instance had all its required properties.
		if(rc.length()==0)
			return null;
		else 
			return rc.toString();
	}

	public String getResultStr(){
		return toString();
		}
	

	/**
	 * Connections are appended and sockets merged, with socket keys already present overwritten by
	 * the other response's values; servers follow addServer's replacement rule.
	 */
	public void addDetectorResponse( DetectorResponse detectorResponse ) throws ADException{
		addConnections(detectorResponse.getConnections());
		addServers(detectorResponse.getServers());
		addLocalSockets(detectorResponse.getLocalSockets());
		addRemoteSockets(detectorResponse.getRemoteSockets());
		
		
		Map<String, List<Instance>> instancesForServers = detectorResponse.getInstances();
		
		Set<Entry<String, List<Instance>>> entrySet = instancesForServers.entrySet();
		
		String hostName=null;
		Iterator<Entry<String, List<Instance>>> iter = entrySet.iterator();
		
		while(iter.hasNext()) {
			Entry<String, List<Instance>> entry = iter.next();
		
			hostName = entry.getKey();
		
			// Entries with a null host name are skipped.
			if (hostName != null){
				List<Instance> instancesListForServer = m_instances.get(hostName);
				if (instancesListForServer!= null) {
					instancesListForServer.addAll(instancesForServers.get(hostName));
				}
				else {	
					// Stores the list the other response returned, not a copy, so later additions
					// for this host go into that same list.
					m_instances.put(hostName, instancesForServers.get(hostName));			
				}
			}						
		}
		
		
	}

	private void addServers(List<Server> servers) {
		if (servers!=null) {
			Iterator<Server> iter = servers.iterator();
			while (iter.hasNext()) {
				Server server = iter.next();
				addServer(server);
			}
		}
	}

	public boolean isTechnologyFound( String serverName, String technology){
		boolean rc = false;
		List<Instance> instancesListForServer = m_instances.get(serverName);
		if (instancesListForServer!= null){		 
			Iterator instanceIterator = instancesListForServer.iterator();
			// Stops at the first instance whose productName matches ignoring case; a null
			// productName gives false.
			while (instanceIterator.hasNext() && !rc) {
				Instance instance = (Instance) instanceIterator.next();
				rc = technology.equalsIgnoreCase(instance.getProperty("productName"));
			}
		}
		return rc;
	}

	public void addServer(Server server) {
		String serverName = server.getMainServerName();
		Server serverExists = m_servers.get(serverName);
		boolean addServer=false;
		if (serverExists == null) {
			addServer = true;
		}
		else {
			/* the new server replaces the existing one only if the new 
			 * server was fully discovered */
			addServer = (server.getDiscoveryStatus() == TopologyEntity.DiscoveryStatus.FULL);
		}
		if (addServer)
			m_servers.put(serverName, server);
	}

	public List<Server> getServers() {
		// Returns a new list on each call, in HashMap order, so changing the list does not change
		// the stored servers.
		return new ArrayList<Server> (m_servers.values());		
	}

	public void addConnections(List<? extends Connection> connections) {
		// Unlike addServers, this expects a non-null list; duplicates are kept.
		m_connections.addAll(connections);
	}

	public List<Connection> getConnections() {
		return m_connections;
	}

	public void addLocalSockets(Map<Integer, ADSocket> sockets) {
		m_localSockets.putAll(sockets);		
	}

	public Map<Integer ,ADSocket> getLocalSockets() {
		return m_localSockets;
	}

	public Map<Integer ,ADSocket> getRemoteSockets() {
		return m_remoteSockets;
	}

	public void addRemoteSockets(Map<Integer, ADSocket> sockets) {
		m_remoteSockets.putAll(sockets);
	}
	
	public Server getServer(String serverName){
		return m_servers.get(serverName);
	}
	

	/**
	 * Returns an empty set for an unknown server; a null productName shows up as a null element.
	 */
	public Set<String> getTechnologies(String serverName) {
		Set<String> rc = new HashSet<String>();
		List<Instance> instancesListForServer = m_instances.get(serverName);
		if (instancesListForServer!= null){		 
			for (Instance instance : instancesListForServer) {
				rc.add(instance.getProperty("productName"));
			}
		}
		return rc;
		
	}
	
	/**
	 * Returns this object itself rather than a separate result object.
	 */
	public DetectorResponse getResultDetectorResponse() {
		return this;
	}
}
