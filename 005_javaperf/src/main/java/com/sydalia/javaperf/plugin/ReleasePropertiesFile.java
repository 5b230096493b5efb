package com.sydalia.javaperf.plugin;

import com.sydalia.javaperf.plugin.lib.persistence.PropertyFileBasedPersistentObject;

import java.io.File;

/**
 * The release.properties file of an installed release directory.
 */
final class ReleasePropertiesFile extends PropertyFileBasedPersistentObject {
	/**
	 * Wraps the given release.properties file; reading it is left to the superclass.
	 */
	ReleasePropertiesFile(File file) {
		super(file);
	}
}
