/*
 * Holds an operating-system version string, splits it into major and minor text parts, and turns
 * it into a number for comparisons. Equality and hashing use the raw string. isHigherOrEqual packs
 * both versions into longs, giving each dot- or hyphen-separated segment four decimal digits and
 * padding the shorter version with zero segments. getByJavaProperty builds a version from the
 * running JVM's os.version property.
 */
package com.sydalia.infra.setup.core.types.os;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

////////////////////////////////////////////////////////////////////////////////////////////////
// Class: OsVersion
//
// Purpose: Encapsulates OS version.
//
////////////////////////////////////////////////////////////////////////////////////////////////

public class OsVersion
{
    // MEMBER VARIABLES ******************************************************************************
    private String m_version;
    private String m_major;
    private String m_minor;

    // CONSTRUCTORS **********************************************************************************
    public OsVersion(String major, String minor)
    {
        this.m_major = major;
        this.m_minor = minor;
        // The raw version is rebuilt from the parts, so new OsVersion("10", "2") equals new
        // OsVersion("10.2").
        this.m_version = major + "." + minor;
    }

    /**
     * Major is the text before the first dot and minor the text up to the second dot, so "10.15.7"
     * gives "10" and "15"; a version with no dot gets minor "0". Only dots split here, so "5.10-2"
     * keeps minor "10-2". A null version throws NullPointerException at indexOf.
     */
    public OsVersion(String version)
    {
        this.m_version = version;
        int dot = this.m_version.indexOf('.');

        // no dot
        if (dot == -1)
        {
            this.m_major = this.m_version;
            this.m_minor = "0";
        }
        else
        {
            this.m_major = this.m_version.substring(0, dot);
            String remaining = this.m_version.substring(dot + 1);
            dot = remaining.indexOf('.');

            // minor is the rest
            if (dot == -1)
            {
                this.m_minor = remaining;
            }
            // minor ends at the next dot
            else
            {
                this.m_minor = remaining.substring(0, dot);
            }
        }
    }

    // ACCESSOR METHODS ******************************************************************************
    public String getMajor()
    {
        return this.m_major;
    }

    public int getMajorAsInteger()
    {
        // Integer.parseInt throws NumberFormatException when the major part is not a plain
        // integer.
        return Integer.parseInt(this.m_major);
    }

    public String getMinor()
    {
        return this.m_minor;
    }

    public int getMinorAsInteger()
    {
        return Integer.parseInt(this.m_minor);
    }

    public String getRaw()
    {
        return m_version;
    }

    // OVERRIDDEN METHODS ****************************************************************************
    public boolean equals(Object object)
    {
        if (!(object instanceof OsVersion))
        {
            return false;
        }
        // Compares raw strings, so "10" and "10.0" are unequal even though isHigherOrEqual finds
        // each at least as high as the other.
        return ((OsVersion) object).m_version.equals(this.m_version);
    }

    public int hashCode()
    {
        return m_version.hashCode();
    }

    public String toString()
    {
        return this.m_version;
    }

    // STATIC METHODS ********************************************************************************
    public static OsVersion getByJavaProperty()
    {
        String property = System.getProperty("os.version");
        OsVersion result = new OsVersion(property);

        return result;
    }

    // PUBLIC METHODS ********************************************************************************
    public boolean isHigherOrEqual(OsVersion version) throws PssInternalException
    {
        // Both values use the larger segment count so their digits line up. For "10.2" against
        // "9.15.1", three segments give 1000020000 and 900150001, so the result is true.
        int counter = Math.max(this.getDotCount(), version.getDotCount());

        long left = this.getValue(counter);
        long right = version.getValue(counter);

        return (left >= right);
    }

    // PRIVATE METHODS *******************************************************************************
    private int getDotCount()
    {
        // Counting happens after hyphens become dots, so "5.10-2" counts two separators.
        EnhancedString temp = new EnhancedString(this.getVersionWithDots());
        int result = temp.count(".");

        return result;
    }

    /**
     * Values built with different segment counts cannot be compared directly: "1.2" gives 10002
     * but "1.2.0" gives 100020000.
     */
    public long getValue() throws PssInternalException
    {
        return this.getValue(this.getDotCount());
    }

    public long getValue(int expectedDotCount) throws PssInternalException
    {
        try
        {
            long result = getValueWorker(this.getVersionWithDots(), expectedDotCount);
            return result;
        }
        catch (Exception e)
        {
            // Any failure while building the number, such as the empty segment in "10..2",
            // surfaces as an InfraException whose message names the raw version.
            throw new InfraException(null, "error getting version value for " + this.m_version);
        }
    }

    private String getVersionWithDots()
    {
        // make sure we have only dots
        String result = new EnhancedString(this.m_version).replaceAll("-", ".");

        return result;
    }

    // STATIC PRIVATE METHODS ************************************************************************
    private static long getValueWorker(String base, int expectedDotCount)
    {
        // Only the first expectedDotCount + 1 segments are read; any later ones are ignored.
        int position = 0;
        long result = 0;
        // Each segment occupies four decimal digits, so segments are expected to be below 10000; a
        // larger one spills into the segment to its left.
        int multiplier = 10000;

        // scan
        for (int x = 0; x < (expectedDotCount + 1); x++)
        {
            // shift one number to the left
            result *= multiplier;

            // got a number
            if (position != -1)
            {
                // find the location of the dot
                int dot = base.indexOf('.', position);
                String part;

                // last part
                if (dot == -1)
                {
                    part = base.substring(position);
                }
                // extract the current part
                else
                {
                    part = base.substring(position, dot);
                }

                // Once no dot remains, position becomes -1 and the remaining iterations only
                // shift, padding missing segments with zeros.
                position = dot;

                // move to next position
                if (position != -1)
                {
                    position++;
                }

                // add to result
                int number = Integer.parseInt(part);
                result += number;
            }
        }

        return result;
    }
}
