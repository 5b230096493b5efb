package com.sydalia.oracle.setup.components.types.version;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * This class is the mother class for all OracleVersion classes
 *
 */

public abstract class OracleVersion
        extends Code implements Comparable<OracleVersion>
{
    /**
     * @return true if the version has full support, false otherwise
     */
    public abstract boolean isSupported();
    
    /**
     * Protected constructor
     *
     * @param code the code of this version
     * @throws PssInternalException if the code cannot be set
     */
    protected OracleVersion(String code) throws PssInternalException
    {
        // The code must be numeric for compareTo to work.
        super(code);
    }

    /**
     * This method implements the comparator method, thus allowing a sorted
     * collection of versions, e.g. a TreeSet or TreeMap or a sorted List
     */
    public int compareTo(OracleVersion object2)
    {
        // Integer comparison orders "81" before "100", which string comparison would reverse.
        return new Integer(this.getCode()).compareTo(new Integer(object2.getCode()));
    }

    /**
     * Resource text keys for versions begin with this prefix.
     */
    protected String getResourceTextPrefix()
    {
        return "ORACLE_VERSION_";
    }
}
