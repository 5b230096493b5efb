/*
 * Represents one install directory and the distribution directories found inside it. Each entry
 * given to load(File, String) is checked: plain files are skipped, and a subdirectory whose name
 * parses as a known type plus a version becomes a ReleaseDir or PatchDir in distributionDirs.
 * getDistributionDirs reloads through load() before it returns a copy. Entry into and exit from
 * both parsing methods are traced at DIAGNOSTIC level.
 */
package com.sydalia.javaperf.plugin;

import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.plugin.lib.persistence.DirBasedPersistentObject;
import com.sydalia.javaperf.plugin.lib.persistence.PersistenceException;
import com.sydalia.javaperf.util.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class InstalledDir extends DirBasedPersistentObject {
	InstalledDir(File dir) {
		this.dir = dir;
	}
	
	public boolean equals(Object that) {
		if (that == this) {
			return true;
		} else if (that.getClass() != getClass()) {
			return false;
		} else {
			return dir.equals(((InstalledDir)that).dir);
		}
	}
	
	public int hashCode() {
		return dir == null ? 0 : dir.hashCode();
	}
	
	protected File getDir() {
		return dir;
	}

	/**
	 * Clearing comes before super.load so that a repeated load starts from an empty list.
	 */
	protected void load(File dir) throws PersistenceException {
		// distributionDir lists must be rebuilt
		distributionDirs.clear();
		super.load(dir);
	}

	protected void load(File instDir, String name) throws PersistenceException {
		try {
			trace.log(BootstrapTraceLevel.DIAGNOSTIC, "enter",
				new Object[] { "load(java.io.File,java.lang.String)", "dir", instDir, "file", name });
		
			File dir = new File(instDir, name);
			if (! dir.isDirectory()) {
				// Ignore anything in the install directory that is not a directory.
				return;
			}
			DistributionDir distributionDir = createDistributionDir(dir);
			if (distributionDir != null) {
				distributionDirs.add(distributionDir);
			}
		} finally {
			trace.log(BootstrapTraceLevel.DIAGNOSTIC, "leave",
				new Object[] { "load(java.io.File,java.lang.String)" });
		}
	}
	
	/**
	 * Splits the directory name at its first underscore into a type name and version text, so
	 * "patch_1_2" gives "patch" and "1_2". The type name goes through StringUtilities.upper before
	 * the case-sensitive findByName. Returns null when the name has no underscore or its type
	 * matches neither RELEASE nor PATCH.
	 */
	public static DistributionDir createDistributionDir(File dir) {
		DistributionDir distributionDir = null;
		
		try {
			trace.log(BootstrapTraceLevel.DIAGNOSTIC, "enter",
				new Object[] { "createDistributionDir(java.io.File)", "dir", dir });
			
			String distributionTypeName = null;
			DistributionType distributionType = null;
			Version version = null;
			
			String name = dir.getName();
			int indexOfUnderscore = name.indexOf("_");
			if (indexOfUnderscore >= 0) {
				distributionTypeName = name.substring(0, indexOfUnderscore);
				version = new Version(name.substring(indexOfUnderscore + 1));
			}
			trace.log(BootstrapTraceLevel.DEBUG, "data",
				new Object[] { "distributionTypeName", distributionTypeName });
			if (distributionTypeName != null) {
				distributionType = DistributionType.findByName(
					StringUtilities.upper(distributionTypeName));
			}
			trace.log(BootstrapTraceLevel.DEBUG, "data",
				new Object[] { "distributionType", distributionType });
			if (DistributionType.RELEASE.equals(distributionType)) {
				distributionDir = new ReleaseDir(dir, new ReleaseID(version));
			} else if (DistributionType.PATCH.equals(distributionType)) {
				distributionDir = new PatchDir(dir, new PatchID(version));
			}
			trace.log(BootstrapTraceLevel.DEBUG, "data",
				new Object[] { "distributionDir", distributionDir });
		} finally {
			// Logged even when an exception escapes, in which case the recorded return value is
			// still null.
			trace.log(BootstrapTraceLevel.DIAGNOSTIC, "leave",
				new Object[] { "createDistributionDir(java.io.File)", "return", distributionDir });
		}
		return distributionDir;
	}
	
	public List /* DistributionDir */ getDistributionDirs() throws PersistenceException {
		// Reloads from disk on every call, then returns a new ArrayList so callers cannot change
		// the cached list.
		load();
		return new ArrayList(distributionDirs);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("InstalledDir[");
		buf.append("dir=");
		buf.append(dir);
		buf.append(";");
		buf.append("]");
		return buf.toString();
	}
	
	private final File dir;
	private final List /* DistributionDir */ distributionDirs = new LinkedList();
	static Class installedDirClass;
	/**
	 * installedDirClass is still null at this point, so classForName loads the class by name and
	 * the logger is created for it.
	 */
	private static final BootstrapTrace trace = BootstrapTrace.getInstance(installedDirClass == null
		? (installedDirClass = classForName("com.sydalia.javaperf.plugin.InstalledDir")) : installedDirClass);

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			// A missing class becomes a NoClassDefFoundError that carries the original exception
			// as its cause.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
	    }
	}
}
