package com.sydalia.javaperf.plugin;

import java.io.File;

/**
 * The services that a {@link PlugIn} gets from the plug-in manager.
 */
public interface PlugInContext {
	PlugInID getPlugInID();

	/**
	 * The loader of this plug-in's classes; it can fall back on a PlugInClassLoaderExtension.
	 */
	PlugInClassLoader getPlugInClassLoader();

	boolean isEnabled();

	PlugIn getPlugIn();

	/**
	 * Gets the value of the plug-in property "plugin.properties." + <code>name</code>.
	 */
	String getString(String name);

	/**
	 * Loads the plug-ins that extend this one.
	 */
	void activate();

	File getI3Home();

	File getIndepthJ2EEHome();
}
