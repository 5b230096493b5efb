/*
 * Gathers the distributions from a list of install directories and indexes them by ID. The
 * constructor resolves each path, collects every InstalledDir's distribution directories into one
 * set, then files each directory's Distribution under the release map or the patch map. The
 * accessors return copies or single lookups.
 */
package com.sydalia.javaperf.plugin;

import com.sydalia.javaperf.plugin.lib.persistence.PersistenceException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class InstalledDirs {
	InstalledDirs(File home, String[] installedDirs)
	throws PersistenceException{
		int installedDirCount = installedDirs != null ? installedDirs.length : 0;
		for (int i = 0; i < installedDirCount; ++i) {
			File dir = new File(installedDirs[i]);
			if (! dir.isAbsolute()) {
				// A relative entry such as "dist" is resolved against home and made absolute; a
				// null array gives no directories.
				dir = new File(home, installedDirs[i]).getAbsoluteFile();
			}
			this.installedDirs.add(new InstalledDir(dir));
		}
		for (int i = 0; i < installedDirCount; ++i) {
			distributionDirs
				.addAll(((InstalledDir)this.installedDirs.get(i)).getDistributionDirs());
		}
		// Iteration order comes from the HashSet, so map insertion order is not the order of the
		// directories; a later distribution with an equal ID replaces the earlier value.
		for (Iterator iter = distributionDirs.iterator(); iter.hasNext(); ) {
			DistributionDir distributionDir = (DistributionDir)iter.next();
			Distribution distribution = distributionDir.getDistribution();
			if (distribution instanceof Release) {
				releasesByID.put(distribution.getDistributionID(), distribution);
			} else if (distribution instanceof Patch) {
				patchesByID.put(distribution.getDistributionID(), distribution);
			}
		}
	}
	
	public List getDistributionDirs() {
		return new LinkedList(distributionDirs);
	}
	
	public List getReleases() {
		return new LinkedList(releasesByID.values());
	}
	
	public Release getRelease(ReleaseID releaseID) {
		// Returns null when no release has that ID.
		return (Release)releasesByID.get(releaseID);
	}
	
	public List getPatches() {
		return new ArrayList(patchesByID.values());
	}
	
	public Patch getPatch(PatchID patchID) {
		return (Patch)patchesByID.get(patchID);
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("InstalledDirs[");
		buf.append("installedDirs=");
		buf.append(installedDirs);
		buf.append(";");
		buf.append("]");
		return buf.toString();
	}

	private final List /* InstalledDir */ installedDirs = new ArrayList();
	private final Set /* DistributionDir */ distributionDirs = new HashSet();
	private final Map /* ReleaseID -> Release */ releasesByID = new LinkedHashMap();
	private final Map /* PatchID -> Patch */ patchesByID = new LinkedHashMap();
}
