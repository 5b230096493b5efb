/*
 * Base for detectors that report network sockets and connections rather than product instances.
 * detect0 asks the subclass's getProbeResult for the given input and adds its local sockets,
 * remote sockets and connections to the response. All three remote filters return null, so no
 * process, registry or services filter is supplied.
 */
package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.probes.ConnectionProbeResult;
import com.sydalia.autodiscovery.session.ADTransportSession;

public abstract class AbstractNetworkConnectionsDetector extends AbstractHostDetector{
	
	
	public AbstractNetworkConnectionsDetector(JavaDetectorEntry entry, ADTransportSession transportSession) throws ADException {
		super(entry, transportSession);
	}
	
	public AbstractNetworkConnectionsDetector(JavaDetectorEntry entry) throws ADException {
		this(entry, null);
		
	}

	public abstract Object clone();
	
	/**
	 * Returns the same response object it was given; with AbstractDetectorResponse, socket keys
	 * already present are overwritten by the probe result's values.
	 */
	protected DetectorResponse detect0(String input, DetectorResponse detectorResponse)  throws ADException{
		ConnectionProbeResult probeResult = getProbeResult(input);
		
		detectorResponse.addLocalSockets(probeResult.getLocalSockets());
		detectorResponse.addRemoteSockets(probeResult.getRemoteSockets());
		detectorResponse.addConnections(probeResult.getConnections());
		
		return detectorResponse;
	}
	
	/**
	 * Returns the sockets and connections collected for the given input.
	 */
    protected abstract ConnectionProbeResult getProbeResult(String input) throws ADException;

    /* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.detectors.AbstractHostDetector#getRemoteProcessFilter()
	 */
	protected ProcessFilter getRemoteProcessFilter() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.detectors.AbstractHostDetector#getRemoteRegistryFilter()
	 */
	protected RegistryFilter getRemoteRegistryFilter() {
	
		return null;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.detectors.AbstractHostDetector#getRemoteServicesFilter()
	 */
	protected ServicesFilter getRemoteServicesFilter() {
	
		return null;
	}


}
