/*
 * A patch distribution backed by a PatchDir. Links to other patches and to target releases are
 * read from four keys in the directory's patch properties as comma-separated version lists and
 * turned into PatchID or ReleaseID values. The matching Patch objects are collected separately
 * through the add methods and read back as copies, and the plug-in directories also come from the
 * PatchDir.
 */
package com.sydalia.javaperf.plugin;

import com.sydalia.javaperf.util.StringUtilities;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public final class Patch extends Distribution {
	Patch(PatchDir patchDir, PatchID patchID) {
		this.patchDir = patchDir;
		this.patchID = patchID;
	}

	public DistributionType getDistributionType() {
		return DistributionType.PATCH;
	}
	
	public DistributionID getDistributionID() {
		return patchID;
	}

	public PatchID getPatchID() {
		return patchID;
	}
	
	/**
	 * True only when the given ID equals this patch's ID, which means the same class, type and
	 * version.
	 */
	public boolean matchesByPatchID(PatchID other) {
		return patchID.equals(other);
	}
	
    /**
     * Orders patches by their PatchID, which PatchID.COMPARE orders by version; the Object
     * overload casts its arguments, so a non-Patch argument throws ClassCastException.
     */
    public static Comparator COMPARE_BY_RELEASEID = new Comparator() {
    	public int compare(Object lhs, Object rhs) {
    		return compare((Patch)lhs, (Patch)rhs);
    	}
    	public int compare(Patch lhs, Patch rhs) {
    		return PatchID.COMPARE.compare(lhs.getPatchID(), rhs.getPatchID());
    	}
    };	
	
	PatchDir getPatchDir() {
		return patchDir;
	}
	
    List getRequiredPatchIDs() {
    	// Reads patch.required.patches, splits it at commas and wraps each piece in a Version and
    	// a PatchID, so "1.1,1.2" gives two IDs; a null array from toArray gives an empty list.
    	List patchIDs = new LinkedList();
    	String propertyValue = patchDir.getPatchPropertiesFile()
    		.getProperty("patch.required.patches");
    	String[] value = StringUtilities.toArray(propertyValue, ',', true);
    	int valueCount = value != null ? value.length : 0;
		for (int i = 0; i < valueCount; ++i) {
    		patchIDs.add(new PatchID(new Version(value[i])));
    	}
    	return patchIDs;
    }
    
    void addRequiredPatch(Patch patch) {
		// Keeps resolved Patch objects in call order and does not filter out duplicates.
		requiredPatches.add(patch);
	}
	
    public List getRequiredPatches() {
		return new LinkedList(requiredPatches);
	}
	
    List getOptionalPatchIDs() {
    	List patchIDs = new LinkedList();
    	String propertyValue = patchDir.getPatchPropertiesFile()
    		.getProperty("patch.optional.patches");
    	String[] value = StringUtilities.toArray(propertyValue, ',', true);
    	int valueCount = value != null ? value.length : 0;
		for (int i = 0; i < valueCount; ++i) {
    		patchIDs.add(new PatchID(new Version(value[i])));
    	}
    	return patchIDs;
    }
    
    void addOptionalPatch(Patch patch) {
		optionalPatches.add(patch);
	}
	
    public List getOptionalPatches() {
		return new LinkedList(optionalPatches);
	}
	
    List getObsoletePatchIDs() {
    	List patchIDs = new LinkedList();
    	String propertyValue = patchDir.getPatchPropertiesFile()
    		.getProperty("patch.obsolete.patches");
    	String[] value = StringUtilities.toArray(propertyValue, ',', true);
    	int valueCount = value != null ? value.length : 0;
		for (int i = 0; i < valueCount; ++i) {
    		patchIDs.add(new PatchID(new Version(value[i])));
    	}
    	return patchIDs;
    }
    
    void addObsoletePatch(Patch patch) {
		obsoletePatches.add(patch);
	}
	
    public List getObsoletePatches() {
		return new LinkedList(obsoletePatches);
	}
	
    List getTargetReleaseIDs() {
    	// Same parsing as the patch-ID readers but for patch.target.releases, producing ReleaseID
    	// values.
    	List releaseIDs = new LinkedList();
    	String propertyValue = patchDir.getPatchPropertiesFile()
    		.getProperty("patch.target.releases");
    	String[] releaseIDStrings = StringUtilities.toArray(propertyValue, ',', true);
    	int releaseIDStringCount = releaseIDStrings != null ? releaseIDStrings.length : 0;
		for (int i = 0; i < releaseIDStringCount; ++i) {
    		releaseIDs.add(new ReleaseID(new Version(releaseIDStrings[i])));
    	}
    	return releaseIDs;
    }
    
    List getPlugInDirs() {
    	return patchDir.getPlugInDirs().getPlugInDirs();
    }
    
	private final PatchID patchID;
	private final PatchDir patchDir;
	private final List requiredPatches = new LinkedList();
	private final List optionalPatches = new LinkedList();
	private final List obsoletePatches = new LinkedList();
}
