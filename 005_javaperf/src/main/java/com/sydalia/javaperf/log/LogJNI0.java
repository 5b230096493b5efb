package com.sydalia.javaperf.log;

import com.sydalia.javaperf.lib.aggregator.GlobalData;

import java.io.IOException;

/**
 * Native bridge to the collector of the platform agent; every method here is implemented outside
 * Java.
 */
public interface LogJNI0 {

	/**
	 * Returns the ID of the calling process
	 */
	public int getProcessID();

	/**
	 * Check if a process given by its id is running
	 * 
	 * @param pid the process id
	 */
	public int isProcessRunning(int pid);

	/**
	 * Get process start time
	 * 
	 * @param pid the process id
	 */
	public long getProcessStartTime(int pid);

	/**
	 * CPU time of the calling light-weight process (thread)
	 */
	public double getLWPCPUTime();

	/**
	 * CPU time spent so far by the current invocation
	 */
	public double getCurrentCpuTimeForInvocation();

	/**
	 * Closes the socket to the collector
	 */
	public int socketClose();

	/**
	 * Connects to the collector
	 * 
	 * @param host      collector host
	 * @param port      collector port
	 * @param clusterID cluster ID of this process
	 */
	public void socketConnect(String host, int port, String clusterID) throws IOException;

	/**
	 * Sends one event snapshot to the collector and returns the native status code.
	 */
	public int socketSend(LoggerPassedData data);

	/**
	 * Flushes the collector connection.
	 */
	public void socketFlush();

	public void setLoggerEventLogging(boolean logEvents);

	public void setLoggerVerbose(boolean verbose);

	/**
	 * Hands an aggregation period's data to the native side instead of sending it event by event.
	 */
	public void sendAggregatedData(GlobalData globalData);

	public String getTransactionColor();

	public String getOutgoingColor();

	public boolean isInsideExitPoint();

	public String getEntryPointType();

	public String getEntryPointName();

}
