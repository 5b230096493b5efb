package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.I3Time;

import java.util.ArrayList;
import java.util.Hashtable;

import net.sourceforge.retroweaver.runtime.java.lang.Integer_;
import net.sourceforge.retroweaver.runtime.java.lang.Long_;

/**
 * This class contains delay management. It calculates delay for each timeslice injected through the queue and 
 * monitors the delay overtime.
 */
public class StsDelay
{

	public static final String NUMBER_OF_TIME_SLICE_TO_CHECK_SETTINGS = "number-of-time-slice-to-check";

	/**
	 * Read from the registry key passed in; it stays 0 when no key is given.
	 */
	private long m_thresholdDelayToReport = 0; // if delay is greater than this threshold the delay will be reported to the user

	/**
	 * Maximum delay seen since the last reset, and only ever raised between resets.
	 */
	private long m_delay = 0; //current delay

	private boolean m_calculateDelay = false;

	/**
	 * Created only when a registry key is given; getDelays checks for null because of this.
	 */
	private Hashtable<Integer, ArrayList<Long>> m_delays; //Hashtable of delayed timeslices per instance

	/**
	 * Initializing a delay manager
	 * @param p_registryKey - can be null
	 * @throws PssInternalException
	 */

	public StsDelay(String p_registryKey) throws PssInternalException
	{
		// A null key turns off all delay tracking, and calculateUnitDelay then does nothing.
		if (p_registryKey == null)
		{
			//no calculation is needed
			m_calculateDelay = false;
			return;
		}

		m_calculateDelay = true;
		m_delays = new Hashtable<Integer, ArrayList<Long>>();

		m_thresholdDelayToReport = StsRegistrySettings.getInstance().getSettingLong(p_registryKey);
	}

	/**
	 * is needed to find the maximum delay of all time slices injected through the time slice
	 * @param startTime
	 * @param entityId
	 * @throws PssInternalException
	 */
	public void calculateUnitDelay(long startTime, int entityId) throws PssInternalException
	{
		if (!m_calculateDelay)
		{
			return;
		}
		// Not synchronized, so concurrent callers may lose updates to the maximum.
		m_delay = Math.max(m_delay, getUnitDelay(startTime, entityId));
	}

	/**
	 * getUnitDelay
	 * @param startTime start time
	 * @param entityId
	 * @throws PssInternalException
	 */
	private long getUnitDelay(long startTime, int entityId) throws PssInternalException
	{

		long delay = getDelay(startTime); // Delayed for x milli seconds

		// if delay is greater than the config value, save it
		if (delay > m_thresholdDelayToReport)
		{
			addDelayOvertime(startTime, entityId);
		}

		return delay;
	}

	/**
	 * getDelay
	 * @throws PssInternalException
	 */
	private long getDelay(long startTime) throws PssInternalException
	{

		long timeSliceSize = StsRegistrySettings.getInstance().getTimesliceSize();
		// Delay counts from the end of the slice. For example, a slice starting at 1000 with size
		// 300, checked at 1500, gives 200.
		long delayForEntity = I3Time.getTime() - startTime - timeSliceSize;

		// Slices that have not yet ended report no delay, never a negative one.
		if (delayForEntity < 0) return 0;

		return delayForEntity;
	}

	/**
	 * add delayed time slice: if it is not already listed, remove the oldest entry
	 * and append the new one.
	 * @param startTime timeslice start time
	 * @param entityId
	 * @throws PssInternalException
	 */
	private synchronized void addDelayOvertime(long startTime, int entityId) throws PssInternalException
	{

		// Get delayed timeslices list for current entity

		ArrayList<Long> delaysOverTime = m_delays.get(Integer_.valueOf(entityId));
		if (delaysOverTime == null)
		{
			// The list starts filled with zeros, so its length stays fixed at the configured
			// count.
			delaysOverTime = getDelayedPerInstance();
			m_delays.put(Integer_.valueOf(entityId), delaysOverTime);
		}

		// if slice already exists - do nothing

		if (delaysOverTime.contains(Long_.valueOf(startTime))) { return; }

		// remove oldest timeslice

		delaysOverTime.remove(0);

		// Add new one
		delaysOverTime.add(Long_.valueOf(startTime));

	}

	/**
	 * Gets the delayed time slices list for one entity instance,
	 * initialize the list with 0.
	 * @return List of time slices delays
	 * @throws PssInternalException
	 */
	private ArrayList<Long> getDelayedPerInstance() throws PssInternalException
	{
		ArrayList<Long> delayed = new ArrayList<Long>();
		int numberOfDelays = StsRegistrySettings.getInstance().getSettingInt(NUMBER_OF_TIME_SLICE_TO_CHECK_SETTINGS);

		for (int i = 0; i < numberOfDelays; i++)
		{
			delayed.add(Long_.valueOf(0));
		}
		return delayed;
	}

	/**
	 * get list of delayed timeslices for all entities and instances
	 * @return hash table with list of delays for each entity instance
	 */
	public synchronized Hashtable<Integer, ArrayList<Long>> getDelays()
	{
		Hashtable<Integer, ArrayList<Long>> delays = new Hashtable<Integer, ArrayList<Long>>();
		if (m_delays != null)
		{
			// Copies the map but shares the same lists with it.
			delays.putAll(m_delays);
		}
		return delays;
	}

	/**
	 * reset
	 */
	public void reset()
	{
		// Clears only the maximum delay; the per-entity slice history is kept.
		m_delay = 0;
	}

	/**
	 * getDelay
	 * @return
	 */
	public long getDelay()
	{
		return m_delay;
	}
}
