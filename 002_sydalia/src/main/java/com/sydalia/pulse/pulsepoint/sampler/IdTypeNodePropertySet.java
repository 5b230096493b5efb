package com.sydalia.pulse.pulsepoint.sampler;

/**
 * holds node properties of type id-type
 */
public class IdTypeNodePropertySet implements NodeKey {

	private String instanceId;
	private String agentType;
	public IdTypeNodePropertySet(String newInstanceId, String newAgentType) {
		instanceId = newInstanceId;
		agentType = newAgentType;
	}

	/**
	 * Test whether obj is similar to this object.
	 *
	 * @param other Object to be tested which is of type IdTypeNodePropertySet.
	 * @return <code>true</code> if other is similar to this object.
	 * <code>false</code> otherwise.
	 * @see #hashCode()
	 */
	public boolean equals(Object other) {
		boolean rc = false;
		if (other instanceof IdTypeNodePropertySet) {
			IdTypeNodePropertySet nodeKey = (IdTypeNodePropertySet) other;
			if ((instanceId.equals(nodeKey.instanceId))
				&& (agentType.equals(nodeKey.agentType))) {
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
		// Uses the same two fields as equals so equal keys always hash alike.
		return agentType.hashCode() * 1000 + instanceId.hashCode();
	}

	/**
	 * Generate end print this object details.
	 *
	 * @return a string representation of the details of this object.
	 */
	public String toString() {
		return "[instanceId=" + instanceId + ", agent type=" + agentType + "]";
	}

}
