package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.probes.ConnectionProbeResult;
import com.sydalia.autodiscovery.probes.NetstatProbeParams;
import com.sydalia.autodiscovery.session.ADTransportSession;

/**
 * Network connections detector which retrieves information about connection
 * on the host.
 *
 */
public class NetworkConnectionsDetector extends AbstractNetworkConnectionsDetector
{
	/**
	 * Constructor for network connections information.
	 *
	 * @param entry The entry in the configuration XML file of this detector.
	 * @param transportSession Transport session for the detector.
	 *
	 * @throws ADException In case no instances probe object found.
	 */
	public NetworkConnectionsDetector(JavaDetectorEntry entry,
																		 ADTransportSession transportSession) throws ADException
	{
		super(entry, transportSession);
	}

	/**
	 * Constructor for network connections information.
	 *
	 * @param entry The entry in the configuration XML file of this detector.
	 *
	 * @throws ADException In case no instances probe object found.
	 */
	public NetworkConnectionsDetector(JavaDetectorEntry entry) throws ADException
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
			detector = new NetworkConnectionsDetector(getJavaDetectorEntry());
		}
		catch (ADException e)
		{
		}

		return detector;
	}

	/**
	 * Gets the probe result of the network connection probe.
	 *
	 * @param params Probe params as String.
	 * @return The result of the probe.
	 * @throws ADException In case failed to create probe params.
	 */
	protected ConnectionProbeResult getProbeResult(String params) throws ADException
	{
		// The raw params string is parsed by NetstatProbeParams; bad input shows up as
		// ADException.
		NetstatProbeParams probeParams = new NetstatProbeParams(params);
		ConnectionProbeResult connectionsProbeResult = m_probesManager.getNetworkConnectionsProbeResult(probeParams);
		return connectionsProbeResult;
	}
}
