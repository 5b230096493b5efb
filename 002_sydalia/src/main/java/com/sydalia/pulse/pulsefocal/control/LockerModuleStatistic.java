package com.sydalia.pulse.pulsefocal.control;

/**
 * How one module fared with the HD semaphore: its attempts to acquire it while it was busy (no
 * permit left) or free, the failed attempts, and the time it waited, in milliseconds.
 */
public class LockerModuleStatistic
{
	private String m_moduleName;
	private long m_busyPermits = 0;
	private long m_freePermits = 0;
	private long m_acquiredLockCounter = 0;
	private long m_acquireLockFailCounter = 0;
	private long m_totalWaitTime = 0;
	private long m_maxWaitTime = 0;

	public LockerModuleStatistic(String moduleName)
	{
		m_moduleName = moduleName;
	}

	/**
	 * Records one attempt.
	 *
	 * @param permits the permits that were left when the attempt began
	 */
	public void setStatistics(long permits, long startTime, long endTime, boolean isAcquireLockFailed)
	{
		// The permits left at the start decide the bucket: zero or fewer counts as busy.
		if (permits > 0) {
			m_freePermits++;
		} else {
			m_busyPermits++;
		}
		// Every attempt is counted, failed ones too, so this is the divisor of the mean.
		m_acquiredLockCounter++;
		if (isAcquireLockFailed) {
			m_acquireLockFailCounter++;
		}
		// Both times must share a unit. For example, start 1000 and end 1250 add a wait of 250.
		long waitTime = endTime - startTime;
		m_totalWaitTime += waitTime;
		m_maxWaitTime = Math.max(m_maxWaitTime, waitTime);
	}

	public String getModuleName() { return m_moduleName; }

	public long getBusyPermits() { return m_busyPermits; }

	public long getFreePermits() { return m_freePermits; }

	public long getAcquiredLockCounter() { return m_acquiredLockCounter; }

	public long getAcquireLockFailCounter() { return m_acquireLockFailCounter; }

	public long getTotalWaitTime() { return m_totalWaitTime; }

	public long getMaxWaitTime() { return m_maxWaitTime; }

	/** The mean wait of an attempt; 0 before any attempt. */
	public long getAvarageTime()
	{
		// Integer division: a total wait of 1000 over 3 attempts gives 333.
		return (m_acquiredLockCounter == 0) ? 0 : m_totalWaitTime / m_acquiredLockCounter;
	}
}
