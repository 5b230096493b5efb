/*
 * Declares what a detector fills in as it runs and what the engine reads back afterwards.
 * Extending ADExecutorResult lets the same object be returned as a task result, carrying the
 * result text and the detection end time. Instances, servers, connections, and local and remote
 * sockets are each added and read through paired methods, and another response can be folded in
 * through addDetectorResponse.
 */
package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.engine.ADExecutorResult;
import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.autodiscovery.topology.Connection;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a detector found on a host: instances by server, servers, sockets and connections, with
 * the detection times and any error.
 */
public interface DetectorResponse extends ADExecutorResult
{
	public String getTechnology();

	public void addInstance(Instance instance);

	public void addI3Error(I3Error error);

	public I3Error getI3Error();

	public Map<String, List<Instance>> getInstances();

	public List<Instance> getServerProductInstances(String serverName, String productName);

	public List<Instance> getInstancesOnServer(String hostName);

	/**
	 * Takes no time argument, so the implementation fixes the start time itself, as
	 * setDetectionEndTime does for the end time read through ADExecutorResult.
	 */
	public void setDetectionStartTime();

	public Date getDetectionStartTime();

	public void setTotalProbeExecutionTime(Map<String, String> probeExecutionTimes);

	public Map<String, String> getTotalProbeExecutionTimes();

	public void setDetectionEndTime();

	public void setTargetOSType(String osType);

	public String getTargetOSType();

	public String getPartialFailure(String msgCode) throws PssInternalException;

	/**
	 * Declared to throw ADException, so combining another response into this one can fail, unlike
	 * the other add methods.
	 */
	public void addDetectorResponse(DetectorResponse detectorResponse) throws ADException;

	public boolean isTechnologyFound(String serverName, String technology);

	public void addServer(Server server);

	public List<Server> getServers();

	public void addConnections(List<? extends Connection> connections);

	public List<Connection> getConnections();

	public void addLocalSockets(Map<Integer, ADSocket> sockets);

	public Map<Integer, ADSocket> getLocalSockets();

	public Map<Integer, ADSocket> getRemoteSockets();

	public void addRemoteSockets(Map<Integer, ADSocket> sockets);

	public Server getServer(String serverName);

	public Set<String> getTechnologies(String serverName);
}
