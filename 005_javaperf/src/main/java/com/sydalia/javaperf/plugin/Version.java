/*
 * Holds a version as the list of its period-separated parts, kept as strings, so "1.10.2" becomes
 * [1, 10, 2]. COMPARE orders versions part by part, and equals is defined through COMPARE. The
 * parts are never modified after construction, so hashCode caches its result.
 */
package com.sydalia.javaperf.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class Version {
    public Version(String version) {
        // String.split drops trailing empty strings, so "1.2." gives [1, 2], while "" gives a
        // single empty part.
        this.parts = new ArrayList(Arrays.asList(version.split(PERIOD)));
    }
    public int hashCode() {
        // Zero doubles as "not computed yet", so a version whose hash really is zero is rehashed
        // on every call.
        if(hashCode == 0) {
            for(int ipart = 0, partCount = parts.size(); ipart < partCount; ++ipart) {
                // Shifts the running hash left by four and ORs in its top bits before XORing in
                // the next part, so the order of the parts affects the result.
                hashCode = hashCode << 4 | hashCode >> 28;
                hashCode ^= parts.get(ipart).hashCode();
            }
        }
        return hashCode;
    }
    public boolean equals(Object that) {
        if(that == this) {
            return true;
        }
        if(that == null || this.getClass() != that.getClass()) {
            return false;
        }
        // Equal means the same number of parts, with each part equal as a string.
        return COMPARE.compare(this, (Version)that) == 0;
    }
    /**
     * An out-of-range index yields null instead of throwing; VersionPattern.matches uses this to
     * spot versions shorter than the pattern.
     */
    public String getPart(int index) {
        String part = null;
        if(index >= 0 && index < parts.size()) {
            part = (String)parts.get(index);
        }
        return part;
    }
    public String toString() {
        return parts.toString();
    }
    // regular expression matching a literal period
    private static final String PERIOD = "\\.";
    private int hashCode = 0;
    private final ArrayList parts;
    public static Comparator COMPARE = new Comparator() {
        public int compare(Object lhs, Object rhs) {
            return compare((Version)lhs, (Version)rhs);
        }
        public int compare(Version lhs, Version rhs) {
            int difference;
            // Identity also covers both arguments being null. A null rhs sorts after any lhs,
            // while a null lhs with a non-null rhs throws NullPointerException on lhs.parts.
            if(lhs == rhs) {
                difference = 0;
            }
            else if(rhs == null) {
                difference = 1;
            }
            else {
                int partCountOfThis = lhs.parts.size();
                int partCountOfThat = rhs.parts.size();
                int partCount = Math.min(partCountOfThis, partCountOfThat);
                difference = 0;
                for(int ipart = 0; (difference == 0) && (ipart < partCount); ++ipart) {
                    String left = (String)lhs.parts.get(ipart);
                    String right = (String)rhs.parts.get(ipart);
                    // Parts compare as text, so "10" sorts before "9" and 1.10 orders below 1.9.
                    difference = left.compareTo(right);
                }
                if(difference == 0) {
                    // If all shared parts match, the version with more parts sorts later:
                    // comparing 1.2 with 1.2.0 gives 2 - 3 = -1.
                    difference = partCountOfThis - partCountOfThat;
                }
            }
            return difference;
        }
    };
}
