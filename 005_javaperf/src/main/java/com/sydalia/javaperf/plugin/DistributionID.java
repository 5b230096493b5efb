/*
 * Serializable identity of a distribution: a version plus a type supplied by each subclass. Two
 * IDs are equal only when they have the same runtime class, type and version.
 */
package com.sydalia.javaperf.plugin;

import java.io.Serializable;

public abstract class DistributionID implements Serializable {
	private static final long serialVersionUID = 1L;
	
	protected DistributionID(Version version) {
		this.version = version;
	}
	
	public boolean equals(Object that) {
		if (that == this) {
			return true;
		} else if (getClass() != that.getClass()) {
			return false;
		} else { // same class
			return getDistributionType().equals(((DistributionID)that)
				.getDistributionType())
				&& getVersion().equals(((DistributionID)that).getVersion());
		}
	}
	
	public int hashCode() {
		// Computed on first use and cached; a hash that happens to be zero is recomputed on every
		// call.
		if (hashCode == 0) {
			hashCode = getVersion().hashCode() * 31 + getDistributionType().hashCode();
		}
		return hashCode;
	}
	
	public abstract DistributionType getDistributionType();
	
	public Version getVersion() {
		return version;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(getDistributionType());
		buf.append("[version=");
		buf.append(version);
		buf.append("]");
		return buf.toString();
	}
	
	private int hashCode = 0;
	private final Version version;
}
