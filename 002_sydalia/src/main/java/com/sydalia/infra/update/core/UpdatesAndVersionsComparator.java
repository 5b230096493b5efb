/*
 * Compares two parameter objects by the version UpdatesCombo extracts from each.
 */
package com.sydalia.infra.update.core;

import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.update.core.version.UpdateVersion;

import java.util.Comparator;

// orders by version, highest first
public class UpdatesAndVersionsComparator implements Comparator {	
	public int compare(InterfaceObjectWithParameters obj1, InterfaceObjectWithParameters obj2) {
		UpdateVersion v1 = UpdatesCombo.getVersion(obj1);
		UpdateVersion v2 = UpdatesCombo.getVersion(obj2);
		// Arguments are swapped, so a higher version compares as smaller and sorts first.
		return v2.compareTo(v1); 
	}

	/**
	 * The raw-typed overload casts, so non-matching objects throw ClassCastException.
	 */
	public int compare(Object obj1, Object obj2) {
		return compare((InterfaceObjectWithParameters) obj1, (InterfaceObjectWithParameters) obj2);
	}
}
