package com.sydalia.insight.shared.stc.dispatcherSummary;

/**
 * A single value of the {@link Updater}.
 *
 */
public abstract class RegistryValue implements Comparable {
	/**
	 * @return The name of the properties in focal point.
	 */
	public abstract String getName();
	
	/**
	 * @param aValue the value being set.
	 */
	public abstract void setValue(String aValue);
	
	/**
	 * Used for ordering of registry values when updating.
	 * @return the priority. Smaller value goes first.
	 */
	int getPriority() {
		// Default priority. A subclass in this package can return a smaller value to be set
		// earlier.
		return 5;
	}
	
	/**
	 * Compare two registry values by their priorities.
	 */
	public int compareTo(Object o) {
		if (!(o instanceof RegistryValue)) {
			return -1;
		}

		int thisPriority = getPriority();
		int otherPriority = ((RegistryValue) o).getPriority();

		// Equal priorities compare as 0, and Collections.sort is stable, so values of equal
		// priority keep their registration order.
		return thisPriority < otherPriority ? -1 : (thisPriority > otherPriority ? 1 : 0);
	}
}
