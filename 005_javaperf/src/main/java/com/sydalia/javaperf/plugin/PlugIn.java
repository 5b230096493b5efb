package com.sydalia.javaperf.plugin;

/**
 * A plug-in, loaded by the {@link PlugInManager} from its installed plug-in directories and
 * given its {@link PlugInContext} once loaded.
 */
public interface PlugIn {
	void setPlugInContext(PlugInContext plugInContext) throws Exception;

	/**
	 * Counterpart of setPlugInContext; either one may throw to report failure.
	 */
	void unsetPlugInContext() throws Exception;
}
