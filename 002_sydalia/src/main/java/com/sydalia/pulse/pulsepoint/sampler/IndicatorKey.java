package com.sydalia.pulse.pulsepoint.sampler;

/**
 * This class holds node ID and the indicator object ID (one of CPU, MEM, etc.).
 * It is used as a key to the indicators hash for each server in the informpoint.<br>
 * <br>
 * This class does not uses rLog.
 */
public class IndicatorKey {

	private String m_indicatorId;
	private String m_nodeId;

	/**
	 * Generate a new instance of the indicator key class
	 * 
	 * @param nodeId serial number of the node.
	 * @param indicatorId Indicator name (e.g. MEM).
	 * @see #getNodeId()
	 * @see #getIndicatorId()
	 */
	public IndicatorKey(String nodeId, String indicatorId) {
		m_nodeId = nodeId;
		m_indicatorId = indicatorId;
	}

	/**
	 * Convert to string
	 *
	 * @return a string representation of the properties of this instance.
	 */
	public String toString() {
		return "[nodeId=" + m_nodeId + ", indicatorId=" + m_indicatorId + "]";
	}

	/** @see Object#hashCode() */
	public int hashCode() {
		// Combines both fields that equals compares; arithmetic overflow simply wraps.
		return m_nodeId.hashCode() * 1000 + m_indicatorId.hashCode();
	}

	/** @see Object#equals(java.lang.Object) */
	public boolean equals(Object other) {
		boolean rc = false;
		if (other instanceof IndicatorKey) {
			IndicatorKey otherKey = (IndicatorKey) other;
			if ((m_nodeId.equals(otherKey.m_nodeId))
			&& (m_indicatorId.equals(otherKey.m_indicatorId))) {
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * get the Indicator Class Id.
	 * 
	 * @return Indicator Class Id
	 */
	public String getIndicatorId() {
		return m_indicatorId;
	}

	/**
	 * get the node Id
	 * 
	 * @return node id
	 */
	public String getNodeId() {
		return m_nodeId;
	}

}
