/*
 * Identifier of a patch: a version tagged as PATCH. COMPARE orders two PatchIDs by applying
 * Version.COMPARE to their versions.
 */
package com.sydalia.javaperf.plugin;

import java.util.Comparator;

public final class PatchID extends DistributionID {
	private static final long serialVersionUID = 1L;
	
	public PatchID(Version version) {
		super(version);
	}
	
	public DistributionType getDistributionType() {
		return DistributionType.PATCH;
	}
	
    public static Comparator COMPARE = new Comparator() {
    	public int compare(Object lhs, Object rhs) {
    		return compare((PatchID)lhs, (PatchID)rhs);
    	}
    	public int compare(PatchID lhs, PatchID rhs) {
    		return Version.COMPARE.compare(lhs.getVersion(), rhs.getVersion());
    	}
    };	
}
