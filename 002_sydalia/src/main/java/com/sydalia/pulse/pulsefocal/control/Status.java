package com.sydalia.pulse.pulsefocal.control;

/**
 * A two-valued status of the focal point (ok or error, e.g. "UP"/"DOWN"). An error that lasts
 * the error fatal period (milliseconds) becomes fatal; the first error and the first fatal
 * report are flagged once. getStatus returns the very string given, so callers may compare it
 * by reference.
 */
public class Status
{
	protected String m_okString;
	protected String m_errorString;
	protected long m_errorFatalPeriod;
	protected String m_status;
	protected boolean m_firstError = false;
	protected boolean m_fatal = false;
	protected boolean m_firstFatal = false;
	protected long m_errorStartTime = 0;
	protected long m_lastCheckTime = 0;

	public Status(String okString, String errorString, long errorFatalPeriod)
	{
		m_okString = okString;
		m_errorString = errorString;
		m_errorFatalPeriod = errorFatalPeriod;
		m_status = okString;
	}

	/**
	 * @param status the ok or the error string
	 * @param time the time of the status, in milliseconds
	 */
	synchronized public void updateStatus(String status, long time)
	{
		// Only a second or later error report can turn fatal. The first one just records when the
		// error began.
		if (status.equals(m_errorString)) {
			if (m_status.equals(m_okString)) {
				m_firstError = true;
				m_errorStartTime = time;
			} else {
				m_firstError = false;
				// For example, with a period of 60000 and an error that began at 1000, a report at
				// 61000 or later turns fatal. m_fatal keeps this from being flagged twice.
				if (time - m_errorStartTime >= m_errorFatalPeriod && !m_fatal) {
					m_fatal = true;
					m_firstFatal = true;
				}
			}
		} else if (status.equals(m_okString)) {
			// Going back to ok clears m_fatal but leaves m_firstFatal as it was.
			m_firstError = false;
			m_fatal = false;
		} else {
			// Any other string throws and leaves the status and the check time unchanged.
			throw new IllegalArgumentException("status string not compatible with okString or error string");
		}
		m_status = status;
		m_lastCheckTime = time;
	}

	public String getStatus()
	{
		return m_status;
	}

	public boolean isFirstError()
	{
		return m_firstError;
	}

	/**
	 * Raised when the error has just become fatal; it stays raised until a subclass clears it.
	 */
	public boolean isFirstFatal()
	{
		return m_firstFatal;
	}
}
