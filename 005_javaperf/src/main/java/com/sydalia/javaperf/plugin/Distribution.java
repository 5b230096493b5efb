package com.sydalia.javaperf.plugin;

/**
 * An installed distribution: a release or a patch.
 */
public abstract class Distribution {
	/**
	 * Tells a release from a patch.
	 */
	public abstract DistributionType getDistributionType();

	public abstract DistributionID getDistributionID();
}
