package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.probes.ConnectionProbeResult;
import com.sydalia.autodiscovery.probes.LsofProbeParams;
import com.sydalia.autodiscovery.session.ADTransportSession;

/**
 * Instance connections detector which retrieves information about connections
 * of a specific process on a host.
 *
 */
public class InstanceConnectionsDetector extends AbstractNetworkConnectionsDetector
{
	/**
	 * Constructor for connections on a specific process.
	 *
	 * @param entry The entry in the configuration XML file of this detector.
	 * @param transportSession Transport session for the detector.
	 *
	 * @throws ADException In case no instances probe object found.
	 */
	public InstanceConnectionsDetector(JavaDetectorEntry entry,
																		 ADTransportSession transportSession) throws ADException
	{
		super(entry, transportSession);
	}

	/**
	 * Constructor for connections on a specific process.
	 *
	 * @param entry The entry in the configuration XML file of this detector.
	 *
	 * @throws ADException In case no instances probe object found.
	 */
	public InstanceConnectionsDetector(JavaDetectorEntry entry) throws ADException
	{
		this(entry, null);
	}

	/**
	 * Clones the detector.
	 *
	 * @return The cloned detector.
	 */
	public Object clone()
	{
		// The clone is built fresh from the same entry, with no transport session. If construction
		// fails the clone is null.
		AbstractNetworkConnectionsDetector detector = null;
		try
		{
			detector = new InstanceConnectionsDetector(getJavaDetectorEntry());
		}
		catch (ADException e)
		{
		}

		return detector;
	}

	/**
	 * Gets the probe result of the instance connections probe.
	 *
	 * @param params Probe params as String.
	 * @return The result of the probe.
	 * @throws ADException In case failed to create probe params.
	 */
	protected ConnectionProbeResult getProbeResult(String params) throws ADException
	{
		// The raw params string is parsed by LsofProbeParams; bad input shows up as ADException.
		LsofProbeParams probeParams = new LsofProbeParams(params);
		ConnectionProbeResult connectionsProbeResult = m_probesManager.getInstanceConnectionsProbeResult(probeParams);
		return connectionsProbeResult;
	}
}
