package com.sydalia.pulse.pulsepoint.sampler;

/**
 * holds properties of agent of type id-id
 */
public class IdIdNodePropertySet implements NodeKey {
	private String instanceId;
	private String agentId;

	/**
	 * Constructor
	 *
	 * @param newInstanceId new instance Id
	 * @param newAgentId new agent Id
	 */
	public IdIdNodePropertySet(String newInstanceId, String newAgentId) {
		instanceId = newInstanceId;
		agentId = newAgentId;
	}

	/**
	 * Test whether obj is similar to this object.
	 *
	 * @param other Object to be tested which is of type IdIdNodePropertySet.
	 * @return <code>true</code> if other is similar to this object. 
	 * <code>false</code> otherwise.
	 * @see #hashCode()
	 */
	public boolean equals(Object other) {
		boolean rc = false;
		if (other instanceof IdIdNodePropertySet) {
			IdIdNodePropertySet nodeKey = (IdIdNodePropertySet) other;
			if ((instanceId.equals(nodeKey.instanceId))
				&& (agentId.equals(nodeKey.agentId))) {
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * Generate hash code for this instance.
	 *
	 * @return a hash code value for this object.
	 * @see #equals(Object)
	 */
	public int hashCode() {
		// Must stay consistent with equals: both use instanceId and agentId only. Overflow just
		// wraps, which is fine for a hash.
		return agentId.hashCode() * 1000 + instanceId.hashCode();
	}

	/**
	 * Generate end print this object details.
	 *
	 * @return a string representation of the details of this object.
	 */
	public String toString() {
		return "[instanceId=" + instanceId + ", agentId=" + agentId + "]";
	}

	/**
	 * @see NodeKey#getNodeId()
	 */
	public String getNodeId() {
		// Requires both ids to be numeric strings, otherwise NumberFormatException. Example:
		// instance 5, agent 3 gives "30005"; an instance id of 10000 or more can collide with
		// another agent's ids.
		return Integer.toString(
			Integer.parseInt(instanceId)
				+ Integer.parseInt(agentId) * 10000);
	}
}
