package com.sydalia.autodiscovery.topology;

import com.sydalia.autodiscovery.client.ADSessionProperties;
import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.engine.ADExecutorResult;
import com.sydalia.autodiscovery.engine.ServerSettings;
import com.sydalia.autodiscovery.engine.ServersSettings;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;
import java.util.Map;

/**
 * What auto-discovery knows of the hosts: whether a host has an i3 listener (it is a server of
 * the platform), its OS type ("unix" or "windows"), and the recent detector results, which are
 * reused while younger than the caller's cache timeout.
 */
public class Topology
{
	public static final String OS_TYPE_UNIX = "unix";
	public static final String OS_TYPE_WINDOWS = "windows";

	private static Topology m_instance;

	private Map<LegacyDetectorParams, ADExecutorResult> m_detectorResults = new Hashtable<LegacyDetectorParams, ADExecutorResult>();

	public static synchronized Topology getInstance()
	{
		if (m_instance == null) {
			m_instance = new Topology();
		}
		return m_instance;
	}

	public boolean isHostWithI3Listener(String hostName) throws PssInternalException
	{
		return isHostWithI3Listener(null, hostName);
	}

	public boolean isHostWithI3Listener(Integer serverId, String hostName) throws PssInternalException
	{
		return loadServer(serverId, hostName) != null;
	}

	/**
	 * The OS type of a platform server comes from its record; for another host it is the one
	 * given with its credentials. Null when neither knows the host.
	 */
	public String getServerOSType(Integer serverId, String hostName) throws PssInternalException
	{
		DbServer server = loadServer(serverId, hostName);
		if (server != null) {
			return (server.getOsType() instanceof OsTypeWindows) ? OS_TYPE_WINDOWS : OS_TYPE_UNIX;
		}
		ServerSettings settings = ServersSettings.getInstance().getServerCredentials(hostName);
		return (settings == null) ? null : settings.getOsType();
	}

	private DbServer loadServer(Integer serverId, String hostName) throws PssInternalException
	{
		if (serverId != null) {
			return DbServer.loadById(serverId.intValue(), false);
		}
		return DbServer.loadByNameGlobal(hostName, false, false);
	}

	/**
	 * @return the stored result of the same detector request, or null when there is none or it
	 *         is older than the session's cache timeout
	 */
	public ADExecutorResult getLegacyDetectorResults(ADSessionProperties sessionProperties, LegacyDetectorParams legacyParams)
	{
		ADExecutorResult result = m_detectorResults.get(legacyParams);
		if (result == null || result.getDetectionEndTime() == null) {
			return null;
		}
		long age = System.currentTimeMillis() - result.getDetectionEndTime().getTime();
		return (age < sessionProperties.getCacheTimeout()) ? result : null;
	}

	public void updateDetectorResult(ADExecutorResult result, LegacyDetectorParams legacyParams)
	{
		if (result != null) {
			m_detectorResults.put(legacyParams, result);
		}
	}
}
