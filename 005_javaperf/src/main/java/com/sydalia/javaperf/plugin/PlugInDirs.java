package com.sydalia.javaperf.plugin;

import com.sydalia.javaperf.plugin.lib.persistence.DirBasedPersistentObject;
import com.sydalia.javaperf.plugin.lib.persistence.PersistenceException;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * A persistent collection of {@linkplain PlugInDir PlugInDirs}.
 */
class PlugInDirs
		extends DirBasedPersistentObject {


	//------------------------------------------------------------------------
	// Implementation of DirBasedPersistentObject
	//------------------------------------------------------------------------

	/**
	 * Creates PlugInDirs.
	 */
	PlugInDirs(File dir) {
		this.dir = dir;
	}


	/**
	 * @see DirBasedPersistentObject#getDir()
	 */
	protected File getDir() {
		return dir;
	}


	/**
	 * @see DirBasedPersistentObject#load(File)
	 */
	protected void load(File dir)
			throws PersistenceException {
		// Entries from an earlier load are dropped first, so reloading rebuilds the list instead
		// of appending duplicates.
		plugInDirs.clear();
		super.load(dir);
	}


	/**
	 * @see DirBasedPersistentObject#load(File,String)
	 */
	protected void load(File dir, String file)
			throws PersistenceException {
		File file0 = new File(dir, file);
		// Plain files under the directory are skipped; only subdirectories can become plug-in
		// directories.
		if (!file0.isDirectory()) return;
		PlugInDir plugInDir = PlugInDir.createPlugInDir(file0);
		// A subdirectory for which createPlugInDir returns null is left out of the collection.
		if (plugInDir != null) {
			plugInDirs.add(plugInDir);
		}
	}


	/**
	 * Reloads the collection and returns a copy of the list of
	 * {@link PlugInDir} objects it contains.
	 */
	List getPlugInDirs() {
		// The reload and the copy happen under the lock, so the returned list is one consistent
		// snapshot that callers may change freely.
		try {
			lock();
			load();
			return new LinkedList(plugInDirs);
		} finally {
			unlock();
		}
	}
	
	
	/**
	 * @see Object#toString()
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer("PlugInDirs[");
		buffer.append("plugInDirs=");
		// Building the string reloads the collection from disk, so toString does I/O and takes the
		// lock.
		buffer.append(getPlugInDirs());
		buffer.append(";");
		buffer.append("]");
		return buffer.toString();
	}


	//------------------------------------------------------------------------
	// Attributes
	//------------------------------------------------------------------------

	/**
	 * The directory under which the {@link PlugInDir PlugInDirs} are
	 * located.
	 */
	private final File dir;


	/**
	 * The list of {@link PlugInDir} objects contained by the
	 * collection.
	 */
	private final List plugInDirs = new LinkedList();
	

}
