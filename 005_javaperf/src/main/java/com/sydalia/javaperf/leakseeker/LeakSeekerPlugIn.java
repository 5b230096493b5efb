package com.sydalia.javaperf.leakseeker;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

/**
 * The abstract class that defines the LeakSeeker PlugIn.
 */
public abstract class LeakSeekerPlugIn extends AbstractPlugIn {

	/**
	 * Get an instance of the LeakSeeker PlugIn.
	 * 
	 * @return the LeakSeeker PlugIn.
	 */
	public static LeakSeekerPlugIn getInstance() {
		// The plugin is looked up by its fully qualified name; the cast fails if the registered
		// plugin is not a LeakSeekerPlugIn.
		return (LeakSeekerPlugIn) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.leakseeker.plugin.LeakSeekerPlugIn");
	}

	/**
	 * Constructs the plugin.
	 */
	LeakSeekerPlugIn() {
		// Do nothing.
	}
}
