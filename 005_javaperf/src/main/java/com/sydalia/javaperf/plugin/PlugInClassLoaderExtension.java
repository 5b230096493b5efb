package com.sydalia.javaperf.plugin;

/**
 * A class loader that a plug-in's class loader asks for the classes that it cannot find itself.
 */
public interface PlugInClassLoaderExtension {
	/**
	 * The loader to delegate to once the plug-in's own lookup fails.
	 */
	ClassLoader getClassLoader();
}
