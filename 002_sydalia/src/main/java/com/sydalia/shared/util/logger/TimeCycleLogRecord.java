package com.sydalia.shared.util.logger;

import com.javelin.util.logging.Level;

/**
 * A record that the duplicate filters count within a cycle: records with the same level and text
 * have the same hash, records with the same level and message id (whatever their parameters) the
 * same global code. The filter stores how many times the record was seen in the cycle.
 */
public class TimeCycleLogRecord extends PssLogRecord {

	private final long m_msgCycle;
	/**
	 * A new record counts as its first occurrence; PssFormatter adds its note when this is 2.
	 */
	private long m_callTime = 1;

	public TimeCycleLogRecord(Level level, String msg, long msgCycle) {
		super(level, msg);
		m_msgCycle = msgCycle;
	}

	public TimeCycleLogRecord(Level level, LogResource logResource, long msgCycle) {
		super(level, logResource);
		m_msgCycle = msgCycle;
	}

	/**
	 * In milliseconds: PssFormatter shows it divided by 1000 and 3600 as hours.
	 */
	public long getMsgCycle() {
		return m_msgCycle;
	}

	public long getCallTime() {
		return m_callTime;
	}

	public void setCallTime(long callTime) {
		m_callTime = callTime;
	}

	public int hashCode() {
		// getMessage may look up the resource text here.
		return (getLevel().intValue() + "|" + getMessage()).hashCode();
	}

	public boolean equals(Object other) {
		// Equal text gives equal hashes but never equal records, so a hash map keeps them apart. A
		// filter that counts them must go by the hash or the global code.
		return other == this;
	}

	/**
	 * The message id, or the text of a message without one.
	 */
	public int getFilterGlobalCode() {
		String id = getResourceID();
		return (getLevel().intValue() + "|" + ("-1".equals(id) ? getMessage() : id)).hashCode();
	}
}
