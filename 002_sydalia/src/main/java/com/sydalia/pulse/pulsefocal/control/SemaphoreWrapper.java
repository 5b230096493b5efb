/*
 * Wraps a named PrioritySemaphore from the oswego concurrent library together with a
 * SemaphoreStatistics collector. acquire reports the request before blocking and the outcome
 * afterwards, and release returns a permit and marks no holder current. getIVPStatus appends the
 * wrapper's own status and then the statistics messages. The activation flag starts from
 * Util.isSynchronizationEnabled and can be changed with setEnabled.
 */
package com.sydalia.pulse.pulsefocal.control;

import EDU.oswego.cs.dl.util.concurrent.PrioritySemaphore;
import EDU.oswego.cs.dl.util.concurrent.Semaphore;

import com.sydalia.pulse.pulseInfra.ivp.IVPInfoMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPMessage;
import com.sydalia.pulse.pulsefocal.util.Util;

import java.util.ArrayList;
import java.util.Properties;

public class SemaphoreWrapper {

	private String m_semaphoreName;
	private Semaphore m_semaphore;
	private long m_semaSize;
	private boolean m_isActivated;
	private SemaphoreStatistics m_statistics;

	public SemaphoreWrapper(String semaphoreName, long initialPermits){
		m_semaphoreName = semaphoreName;
		m_semaSize = initialPermits; 
		// In the oswego library, a PrioritySemaphore gives freed permits to waiting threads in
		// order of thread priority.
		m_semaphore = new PrioritySemaphore(m_semaSize);
		m_statistics = new SemaphoreStatistics();
		m_isActivated = Util.isSynchronizationEnabled;
	}
	
	public SemaphoreWrapper(String semaphoreName){
		// One permit by default, so only one holder at a time.
		this(semaphoreName,1L);
	}
	
	public void acquire(String requester) throws InterruptedException {
		long startTime = Util.getCurrentTime();
		// Permits are read before blocking, so statistics record how busy the semaphore was when
		// asked; other threads may change it at once.
		long currentSize = m_semaphore.permits();
		boolean isAcquiredLockFailed = false;
		// Must run before the blocking acquire so the thread shows as waiting while it is blocked.
		m_statistics.reportRequestedAcquireLock(requester, startTime, currentSize);
		try {
			m_semaphore.acquire();
			if (FocalController.rLogger.finerActive())
				FocalController.rLogger.finer("3555051: Thread (" + Thread.currentThread().getName() + ") with request name (" + requester + ") has acquired the semaphore");
		} catch (InterruptedException ie) {
			// An interrupted wait takes no permit; it is recorded as a failed attempt and the
			// exception is rethrown to the caller.
			long endTime = Util.getCurrentTime();
			isAcquiredLockFailed = true;
			m_statistics.reportAcquireLockRequest(requester, currentSize, startTime, endTime, isAcquiredLockFailed);
			throw ie;
		}
		long endTime = Util.getCurrentTime();
		m_statistics.reportAcquireLockRequest(requester, currentSize, startTime,
				endTime, isAcquiredLockFailed);
	}

	public void release(String requester) {
		// The library's release adds a permit without checking the caller holds one, so each
		// release must pair with a successful acquire.
		m_semaphore.release();
		
		if (FocalController.rLogger.finerActive())
			FocalController.rLogger.finer("3555052: Thread (" + Thread.currentThread().getName() + ") with request name (" + requester + ") has released the semaphore");
		
		m_statistics.reportLockReleased(requester);
	}

	/**
	 * Report the current status of the semaphore (Name, Size, and isEnabled)
	 * 
	 * @param messages
	 */
	public void getIVPStatus(ArrayList<IVPMessage> messages) {
		Properties properties = new Properties();
		properties.setProperty("Name", m_semaphoreName);
		properties.setProperty("Initialized permits", (new StringBuffer()).append("").append(m_semaSize).toString());
		properties.setProperty("isActivated", (new StringBuffer()).append("").append(isEnabled()).toString());
		
		IVPMessage ivp = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.semaphore.semaphoreWrapper", "_none_", "Status of SemaphoreWrapper data - Name, size and if it is activated.", "DEFAULT_OBJECT_TYPE", properties);
		messages.add(ivp);
		
		m_statistics.getIVPStatistics(messages);
	}

	public boolean isEnabled() {
		return m_isActivated;
	}

	public void setEnabled(boolean en) {
		this.m_isActivated = en;
	}

}
