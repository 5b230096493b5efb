package com.sydalia.javaperf.plugin;

import com.sydalia.javaperf.plugin.lib.persistence.PropertyFileBasedPersistentObject;

import java.io.File;

/**
 * The patch.properties file of an installed patch directory.
 */
final class PatchPropertiesFile extends PropertyFileBasedPersistentObject {
	/**
	 * Wraps the given patch.properties file; reading it is left to the superclass.
	 */
	PatchPropertiesFile(File file) {
		super(file);
	}
}
