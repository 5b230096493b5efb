/*
 * Abstract base for a directory-backed persistent object that remembers its File and supplies the
 * Distribution it holds.
 */
package com.sydalia.javaperf.plugin;

import com.sydalia.javaperf.plugin.lib.persistence.DirBasedPersistentObject;

import java.io.File;

abstract class DistributionDir extends DirBasedPersistentObject {
	protected DistributionDir(File dir) {
		this.dir = dir;
	}
	
	abstract Distribution getDistribution();
	
	protected File getDir() {
		return dir;
	}
	
	private final File dir;
}
