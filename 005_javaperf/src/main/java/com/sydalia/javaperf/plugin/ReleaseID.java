/*
 * Identifies a release by its version. The distribution type is always RELEASE, and COMPARE orders
 * ids by handing their versions to Version.COMPARE.
 */
package com.sydalia.javaperf.plugin;

import java.util.Comparator;

public final class ReleaseID extends DistributionID {
    public ReleaseID(Version version) {
        super(version);
    }
    public DistributionType getDistributionType() {
        return DistributionType.RELEASE;
    }
    /**
     * This is a raw Comparator: the Object overload casts both arguments, so a non-ReleaseID
     * throws ClassCastException, and a null lhs fails on getVersion.
     */
    public static Comparator COMPARE = new Comparator() {
        public int compare(Object lhs, Object rhs) {
            return compare((ReleaseID)lhs, (ReleaseID)rhs);
        }       
        public int compare(ReleaseID lhs, ReleaseID rhs) {
            return Version.COMPARE.compare(lhs.getVersion(), rhs.getVersion());
        }
    };
    private static final long serialVersionUID = 1L;
}
