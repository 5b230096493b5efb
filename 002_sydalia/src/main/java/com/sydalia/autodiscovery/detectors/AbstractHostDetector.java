/*
 * Runs one detection against one host. The constructor picks the response type from the detector
 * entry. detect opens or reuses a transport session, lets the subclass's detect0 fill the response
 * through the probe getters, and optionally passes the result to a configured response processor.
 * It then stamps the end time, probe execution times and target OS type. Probe getters work only
 * while a ProbesManager exists, which runs from initProbeManager until close releases a session
 * the detector created itself.
 */
package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.processors.AbstractDetectorResponseProcessor;
import com.sydalia.autodiscovery.detectors.processors.DetectorResponseProcessor;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.probes.ProcessesProbeParams;
import com.sydalia.autodiscovery.probes.ProcessesProbeResult;
import com.sydalia.autodiscovery.probes.RegistryProbeParams;
import com.sydalia.autodiscovery.probes.RegistryProbeResult;
import com.sydalia.autodiscovery.probes.ServicesProbeParams;
import com.sydalia.autodiscovery.probes.ServicesProbeResult;
import com.sydalia.autodiscovery.session.ADTransportSession;
import com.sydalia.autodiscovery.session.ADTransportSessionFactory;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

public abstract class AbstractHostDetector implements Detector{

	/* Caches; when a cache is set, the matching probe is not queried */
	private Processes m_processesCache;
	/**
	 * setProbesCaches fills these caches; each slot keeps only its first non-null value.
	 */
	private RegistryKeys m_registryKeysCache;
	private Services m_servicesCache;

	
	private JavaDetectorEntry m_detectorEntry;
	
	/* 
	 * Holds all the detected Instances, Servers, Sockets, Connections, Discovery
	 * summary information (trace, start time and end time), and Detection summary information
	 * of the detection 
	 */
	private DetectorResponse m_detectorResponse;
	
	protected String m_targetHostName;
	protected Integer m_targetServerId;
	protected ProbesManager m_probesManager;
	
	/**
	 * Stays null until detect runs unless a session was passed to the constructor; once set, every
	 * detect call on this detector reuses it.
	 */
	private ADTransportSession m_ADTransportSession;
	/* Used to determine if an internal ADTransportSession was created or 
	 * an ADTransportSession was passed in from outside.   */
	private boolean m_usesPrivateSession;
	
	
	public AbstractHostDetector(JavaDetectorEntry detectorEntry){
		 this(detectorEntry, null);
	}
	
	public AbstractHostDetector(JavaDetectorEntry detectorEntry, ADTransportSession transportSession){
		m_detectorEntry = detectorEntry;
		
			
		// The "i3Legacy" check ignores case; any other response type gets an
		// I3XMLDetectorResponse. getResponseType must not return null.
		if (detectorEntry.getResponseType().equalsIgnoreCase("i3Legacy")){
			m_detectorResponse = new I3LegacyDetectorResponse(detectorEntry.getTechnologyName());
		}
		else {
			m_detectorResponse = new I3XMLDetectorResponse(detectorEntry.getTechnologyName());	
		}
		// With no session given, m_usesPrivateSession keeps its default false until
		// initProbeManager creates a session and sets it to true.
		if (transportSession !=null ){
			m_ADTransportSession = transportSession;
			m_usesPrivateSession = false;
		}
	} 
	
	public DetectorResponse detect(Integer serverId, String hostName, String input) throws PssInternalException {
		
		// The start time goes on the response built by the constructor, before detect0 may return
		// a different object.
		m_detectorResponse.setDetectionStartTime();
		m_targetHostName = hostName;
		m_targetServerId = serverId;
		
		// A new ProbesManager is built on every call, over the same session when one is already
		// held.
		initProbeManager(m_targetServerId, m_targetHostName);
		
		// The subclass's result replaces the stored response, so getDetectorResponse afterwards
		// returns it.
		m_detectorResponse = detect0(input, getDetectorResponse());
		
		/* Log result before processing */
		
		String debugStr = m_detectorResponse.toString();
		ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, 
				"Detector response for msgCode: " + m_detectorEntry.getMessageCode() + " on host: " 
				+ m_targetHostName + " (before processing) is:\n" + debugStr,null);
		
		/* If necessary, Process the detection response */
		String detectorResponseProcessorClass = m_detectorEntry.getDetectorResponseProcessorName();
		
		if (detectorResponseProcessorClass!=null) {
			DetectorResponseProcessor detectorProcessor = null;
			try {
				detectorProcessor = AbstractDetectorResponseProcessor.
					createDetectorProcessorObject(detectorResponseProcessorClass);
			}
			catch (NullPointerException exception) {
				Object[] params = {detectorResponseProcessorClass,
						m_detectorEntry.getMessageCode(), m_targetHostName};
				ADLogger.focalLogger.log(Level.SEVERE, "1005151", params, exception);
				throw new ADException("1005151",params,12,exception);
			}
			try {
				m_detectorResponse = detectorProcessor.processDetectorResponse(m_detectorResponse);
			}
			catch (Throwable throwable) {
				Object[] params = {detectorResponseProcessorClass,
						m_detectorEntry.getMessageCode(), m_targetHostName};
				throw new ADException("1005154",params, 12, throwable);
			}
			ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, 
					"Detector processor on host:" + m_targetHostName + " and msgCode:"
					+ m_detectorEntry.getMessageCode() + " was activated to process the response",null);
		}
		
		// These values go on the processed response and are read from the ProbesManager, which is
		// still open at this point.
		m_detectorResponse.setDetectionEndTime();
        m_detectorResponse.setTotalProbeExecutionTime(m_probesManager.getTotalExecutionTime());
		m_detectorResponse.setTargetOSType(m_probesManager.getTargetOSType());
		return m_detectorResponse;
	}
	
	private void initProbeManager(Integer serverId, String targetHostName) throws PssInternalException {
		/* If the ADTransportSession was not constructed outside the detector,
		 * the  ADTransportSession will be constructed inside the detector 
		 * and will be destroyed within close() method. Otherwise, the ADTransportSession is 
		 * one of the detector's data member since it will be used by other detectors activated by 
		 * the detector's host. */
		if (m_ADTransportSession == null){
			m_ADTransportSession = ADTransportSessionFactory.
			   createADTransportSession(serverId, targetHostName);
			m_usesPrivateSession = true;
		}
		else {
			// A shared session serves one host only; asking for another host fails with
			// ADException 1005114 before any probe runs.
			if (!m_ADTransportSession.getHostName().equals(targetHostName)){
				throw new ADException("1005114",(Object[])null,1,null);
			}
		}
		m_probesManager = new ProbesManager(m_ADTransportSession);
	}

	public JavaDetectorEntry getJavaDetectorEntry() {
		return m_detectorEntry;
	}

	public void close() {
		// Only a session this detector created is closed; with a shared session the ProbesManager
		// stays set, so probe getters keep working after close.
		if (m_usesPrivateSession){
			try{
				m_probesManager.close();
			}
			catch(ADException e){
				// A failure while closing is logged as a warning and not thrown.
				ADLogger.focalLogger.log(Level.WARNING, "1005115" ,
					new Object []{m_detectorEntry.getMessageCode()}, e);
			}
			
			// Nulling the manager makes later probe getter calls throw instead of using a closed
			// session.
			m_probesManager = null;
		}
	}

	/**
	 * Each cache is set at most once; passing null for one leaves that slot open for a later call.
	 */
	void setProbesCaches(Processes processes, RegistryKeys registryKeys, Services services) {
		if (m_processesCache ==null ) {
			m_processesCache = processes;
		}
		if (m_registryKeysCache ==null ) {
			m_registryKeysCache = registryKeys;
		}
		if (m_servicesCache ==null ) {
			m_servicesCache = services;
		}
	}

	/**
	 * This method returns a process probe result taken from the probes manager.
	 * Returns null when a processes cache is set.
	  */
	public ProcessesProbeResult getProcessesProbeResult(ProcessesProbeParams processesProbeParams) throws ADException {
		// Thrown when detect has not run yet, or after close has released a private session.
		if (m_probesManager == null) {
			throw new ADException("Unable to get processes probe result. The ProbesManager isn't connected (detector is closed). " +
					"Method should be called only within detect0 method",1);
		}
		ProcessesProbeResult processesProbeResult = null;
		// When a processes cache is set the probe is skipped and null is returned, so callers must
		// handle null.
		if (m_processesCache == null) {
			processesProbeResult = m_probesManager.getProcessesProbeResult(processesProbeParams);
		}
		return processesProbeResult;
	}
	
	public RegistryProbeResult getRegistryProbeResult(RegistryProbeParams registryProbeParams) throws ADException {
		if (m_probesManager == null) {
			throw new ADException("Unable to get registry probe result. The ProbesManager isn't connected (detector is closed). " +
					"Method should be called only within detect0 method",1);
		}
		RegistryProbeResult registryProbeResult = null;
		// As with processes: a set registry cache means no probe call and a null result.
		if (m_registryKeysCache == null) {
			registryProbeResult = m_probesManager.getRegistryProbeResult(registryProbeParams);
		}
		return registryProbeResult;
	}
	
	public ServicesProbeResult getServicesProbeResult(ServicesProbeParams servicesProbeParams) throws ADException {
		if (m_probesManager == null) {
			throw new ADException("Unable to get services probe result. The ProbesManager isn't connected (detector is closed). " +
					"Method should be called only within detect0 method",1);
		}
		ServicesProbeResult servicesProbeResult = null;
		if (m_servicesCache == null) {
			servicesProbeResult = m_probesManager.getServicesProbeResult(servicesProbeParams);
		}
		return servicesProbeResult;		
	}

	/**
	 * Changes the JavaDetectorEntry passed to the constructor, so every holder of that entry sees
	 * the new OS type.
	 */
	public void setTargetOSType(String targetOSType) {
		m_detectorEntry.setTargetOSType(targetOSType);
	}

	public DetectorResponse getDetectorResponse(){
		return m_detectorResponse;
	}

	public abstract Object clone();

	/**
	 * Process filter to be used for collecting the relevant processes of the host monitored.
	 * If not used will return null.
	 */
	protected abstract ProcessFilter getRemoteProcessFilter();
	
	/**
	 * Receives the response built by the constructor and returns the one that detect keeps; it
	 * runs while the ProbesManager is open, so the probe getters may be used.
	 */
	protected abstract DetectorResponse detect0(String input, DetectorResponse detectorResponse) throws ADException;
	

	/**
	 * get remote registry keys filter
	 */
	protected abstract RegistryFilter getRemoteRegistryFilter();
	
	protected abstract ServicesFilter getRemoteServicesFilter();

}
