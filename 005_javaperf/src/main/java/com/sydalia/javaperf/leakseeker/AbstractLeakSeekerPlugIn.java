package com.sydalia.javaperf.leakseeker;

/**
Base class for LeakSeeker plugins.
*/
public abstract class AbstractLeakSeekerPlugIn extends LeakSeekerPlugIn {
	/**
	Constructs the plugin.
	*/
	protected AbstractLeakSeekerPlugIn() {
		// Do nothing.
	}
}
