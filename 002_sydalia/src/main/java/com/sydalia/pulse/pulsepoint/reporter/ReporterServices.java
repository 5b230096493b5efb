package com.sydalia.pulse.pulsepoint.reporter;

import com.sydalia.pulse.pulseInfra.ivp.IVPSupportable;
import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQTask;
import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQTaskFactory;

import java.util.List;

/**
 * This is the interface for the reporter module.
 */
public interface ReporterServices extends MTQTaskFactory, IVPSupportable
{

	/**
	 * Pass the sample to the FIFO queue. It throws an exception if the queue is full or if it is disabled.
	 */
	public void report(String report, boolean urgent) throws IllegalReporterOperationException;

	/**
	 * Enable or disable the reporter module.
	 * @param enable true to enable or false to disable. It generates a log msg.
	 */
	public void setEnable(boolean enable);

	/**
	 * Indicates if the reporter module is read to accept reports.
	 * @return boolean. false if the queue is full or disabled by a call to setEnable(false).
	 */
	public boolean isActive();

	/**
	 * Clear the reporting queue but don't disable
	 * the sampler.
	 */
	public void clear();

	/**
	 * Add a listener for reporting module events.
	 * @param listener
	 */
	public void addListener(AvailabilityListener listener);

	/**
	 * Remove a previously added listener for reporting module events.
	 * @param listener
	 */
	public void removeListener(AvailabilityListener listener);
		
	/**
	 * This method MUST be called before unloading the module. It will stop all active Threads.
	 */
	public void shutdown();

	/**
	 * Indicates if the shutdown method was previously called.
	 * @return true if the shutdown method was called.
	 */
	public boolean wasShutdown();

	/**
	 * Returns the live synchronized list, not a copy; ReportingPCManager iterates it to notify
	 * listeners.
	 */
	public List<AvailabilityListener> getListenersList();

	/**
	 * Factory method used by the MTQ to create a worker task for each queued report.
	 */
	public MTQTask getMTQTask();
}
