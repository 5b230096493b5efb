/*
 * Counts how many times something has been seen, starting at one when constructed, and records
 * when it was first seen so callers can test whether a time window has passed.
 */
package com.sydalia.infra.logger.core;

import com.sydalia.shared.util.time.EnhancedTime;

public class ErrorAppearances {
	public long m_appearances = 1;
	public long m_firstTime;

	public ErrorAppearances(long time) {
		m_firstTime = time;
	} // ErrorAppearances()

	public void addAppearance() {
		m_appearances++;
	} // addAppearance()

	public long getAppearance() {
		return m_appearances;
	} // getAppearance()

	/**
	 * True once currentTime reaches m_firstTime plus timeOut; e.g. first 1000 and timeout 500 give
	 * true from 1500 on.
	 */
	public boolean isTimeout(long currentTime, long timeOut) {
		if (currentTime >= (m_firstTime + timeOut))
			return true;
		return false;
	} // isTimeout()

	public String toString() {
		return new StringBuffer().append(m_appearances).append("# " + "first at ").append(
				new EnhancedTime().getTimeForTextMessage(true)).toString();
	} // toString()

} // class ErrorAppearances
