package com.sydalia.javaperf.plugin;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A plug-in identifier.
 */
public final class PlugInID
        implements Serializable {

    private static final long serialVersionUID = 1L;

    //------------------------------------------------------------------------
    // Inner types
    //------------------------------------------------------------------------

    /**
     * The {@link Comparator} that is used to order {@link PlugInID}s,
     * by plug-in name and then by version.
     */
    public static Comparator COMPARE = new Comparator() {

        public int compare(Object lhs, Object rhs) {
            return compare((PlugInID) lhs, (PlugInID) rhs);
        }


        public int compare(PlugInID lhs, PlugInID rhs) {
            // Names are compared first, case-sensitively; the version only breaks ties between
            // equal names.
            int returnValue = lhs.getPlugInName().compareTo(rhs.getPlugInName());
            if (returnValue != 0) return returnValue;

            return Version.COMPARE.compare(lhs.getVersion(), rhs.getVersion());
        }

    };


    //------------------------------------------------------------------------
    // Implementation
    //------------------------------------------------------------------------

    /**
     * Constructs a PlugInID from a directory name.
     * <p>
     * If the name contains a <code>&quot;_&quot;</code> character, then the
     * part before the first occurrence becomes the plug-in name, and the
     * part after it becomes the version.  Otherwise, the entire string
     * becomes the plug-in name, and the version is null.
     * </p>
     */
    public PlugInID(String dirName) {
        // Only the first underscore splits, so "a_b_c" gives name "a" and version "b_c"; "a_"
        // gives an empty version string.
        int indexOfUnderscore = dirName.indexOf("_");
        String plugInName = dirName;
        Version version = null;
        if (indexOfUnderscore >= 0) {
            plugInName = dirName.substring(0, indexOfUnderscore);
            version = new Version(dirName.substring(indexOfUnderscore + 1));
        }

        this.plugInName = plugInName;
        this.version = version;
    }


    /**
     * Creates a PlugInID from the given plug-in name and version.
     */
    public PlugInID(String plugInName, Version version) {
        this.plugInName = plugInName;
        this.version = version;
    }


    /**
     * @see Object#equals(Object)
     */
    public boolean equals(Object that) {
        if (this == that) return true;
        // that.getClass() is called without a null check, so equals(null) throws
        // NullPointerException instead of returning false.
        if (getClass() != that.getClass()) return false;
        Version thatVersion = ((PlugInID) that).version;
        return
                this.plugInName.equals(((PlugInID) that).plugInName)
                && (this.version == null ? thatVersion == null : this.version.equals(thatVersion));
    }


    /**
     * @see Object#hashCode()
     */
    public int hashCode() {
        // Lazily cached. A computed hash of zero is not remembered and is recomputed each call;
        // this is harmless because the fields are final.
        if (hashCode == 0) {
            hashCode = getPlugInName().hashCode() * 31 + (getVersion() == null ? 0 : getVersion().hashCode());
        }
        return hashCode;
    }
    private int hashCode = 0;


    /**
     * Gets the plug-in's name.
     */
    public String getPlugInName() {
        return plugInName;
    }
    private final String plugInName;


    /**
     * Gets the version of the PlugInID, which may be null.
     */
    public Version getVersion() {
        return version;
    }
    private final Version version;


    /**
     * @see Object#toString()
     */
    public String toString() {
        // The label reads "PlugInDistributionID" although the class is PlugInID.
        return
                new StringBuffer("PlugInDistributionID[")
                .append("plugInName=").append(plugInName)
                .append(", ")
                .append("version=").append(version)
                .append("]").toString();
    }


}
