/*
 * Shared base for patch and release directories that keeps whole-directory loading from the
 * superclass but does nothing for each single entry.
 */
package com.sydalia.javaperf.plugin;

import com.sydalia.javaperf.plugin.lib.persistence.PersistenceException;

import java.io.File;

abstract class PatchOrReleaseDir extends DistributionDir {
	protected PatchOrReleaseDir(File dir) {
		super(dir);
	}
	
	protected void load(File dir) throws PersistenceException {
		super.load(dir);
	}
	
	protected void load(File dir, String name) throws PersistenceException {
		// directory entries are not loaded individually
	}
}
