package com.sydalia.javaperf.plugin;

import com.sydalia.javaperf.plugin.lib.persistence.PropertyFileBasedPersistentObject;

import java.io.File;

/**
 * The plugin.properties file of an installed plugin directory.
 */
final class PlugInPropertiesFile extends PropertyFileBasedPersistentObject {
	/**
	 * Wraps the given plugin.properties file; reading it is left to the superclass.
	 */
	PlugInPropertiesFile(File file) {
		super(file);
	}
}
