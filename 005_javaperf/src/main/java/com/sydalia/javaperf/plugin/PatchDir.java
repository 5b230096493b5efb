/*
 * Patch directory that holds patch.properties and a plugins subdirectory and creates its Patch.
 */
package com.sydalia.javaperf.plugin;

import java.io.File;

class PatchDir extends PatchOrReleaseDir {
	PatchDir(File dir, PatchID patchID) {
		super(dir);
		this.patchPropertiesFile = new PatchPropertiesFile(new File(dir, "patch.properties"));
		this.plugInDirs = new PlugInDirs(new File(dir, "plugins"));
		// Built last and given this, so the Patch and its directory refer to each other; the Patch
		// constructor only stores the reference.
		this.patch = new Patch(this, patchID);
	}
	
	Distribution getDistribution() {
		return patch;
	}
	
	public Patch getPatch() {
		return patch;
	}
	
	PatchPropertiesFile getPatchPropertiesFile() {
		return patchPropertiesFile;
	}
	
	PlugInDirs getPlugInDirs() {
		return plugInDirs;
	}
	
	private final PatchPropertiesFile patchPropertiesFile;
	private final PlugInDirs plugInDirs;
	private final Patch patch;
}
