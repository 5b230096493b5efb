package com.sydalia.shared.dbms.install;

/**
 * The progress of a schema install, in percent, moved on by a fixed increment for each step.
 */
public class ProgressDetails {
	private int m_current = 0;
	private int m_increment = 0;

	public int getCurrent() {
		return m_current;
	}

	public void setCurrent(int current) {
		m_current = current;
	}

	public void setIncrement(int increment) {
		m_increment = increment;
	}

	/**
	 * Nothing caps the total at 100. With the default increment of 0, progress does not move.
	 */
	public void addIncrement() {
		m_current += m_increment;
	}
}
