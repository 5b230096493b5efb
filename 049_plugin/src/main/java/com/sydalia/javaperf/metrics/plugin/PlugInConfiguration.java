package com.sydalia.javaperf.metrics.plugin;

/**
 * Singleton holder for the plug-in configuration.
 */
public class PlugInConfiguration {

	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static final PlugInConfiguration instance =
		new PlugInConfiguration();

	public static PlugInConfiguration getInstance() {
		return instance;
	}

}
