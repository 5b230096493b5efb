/*
 * Fixed set of two distribution kinds, RELEASE and PATCH, compared by name and looked up by exact,
 * case-sensitive name through findByName.
 */
package com.sydalia.javaperf.plugin;

public final class DistributionType {
	public static DistributionType findByName(String name) {
		DistributionType value = null;
		// Linear scan that stops at the first match and returns null when no constant matches;
		// name must be non-null because name.equals is called on it.
		for (int i = 0; value == null && i < values.length; ++i) {
			DistributionType candidate = values[i];
			if (name.equals(candidate.name)) {
				value = candidate;
			}
		}
		return value;
	}
	
	private DistributionType(String name, int tag) {
		this.name = name;
		this.tag = tag;
	}
	
	public int hashCode() {
		return name.hashCode();
	}
	
	public boolean equals(Object that) {
		if (this == that) {
			return true;
		} else if (getClass() != that.getClass()) {
			return false;
		} else { // same class
			return name.equals(((DistributionType)that).name);
		}
	}
	
	public String toString() {
		return name;
	}
	
	public static final DistributionType RELEASE
		= new DistributionType("RELEASE", 0);
	public static final DistributionType PATCH
		= new DistributionType("PATCH", 1);
	
	private final String name;
	private final int tag;
	/**
	 * Declared after RELEASE and PATCH so that both constants are already initialized when this
	 * array is built.
	 */
	private static final DistributionType[] values = {
		RELEASE, PATCH
	};
}
