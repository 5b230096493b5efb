/*
 * Orders I3Instance objects alphabetically by instance name, with case ignored.
 */
package com.sydalia.infra.tree.core;

import java.util.Comparator;

/**
 * Compares I3Instance objects by their instance name, ignoring case.
 */
 public class I3InstanceNameComparator implements Comparator {
	
	public int compare(I3Instance instance1, I3Instance instance2) {
		int result = instance1.getInstanceName().compareToIgnoreCase(instance2.getInstanceName());
	    return result;
	}
	
	/**
	 * Raw Comparator entry point: it casts both arguments, so anything that is not an I3Instance
	 * throws ClassCastException.
	 */
	public int compare(Object instance1, Object instance2) {
		return compare((I3Instance) instance1, (I3Instance) instance2);
	}
	
}
