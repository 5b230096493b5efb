package com.sydalia.javaperf.plugin;

/**
 * A plug-in that stands for another one; the manager hands out the plug-in that it adapts.
 */
public interface PlugInAdapter {
	/**
	 * The adapted plug-in, which the manager hands out in place of this one.
	 */
	PlugIn getPlugIn();
}
