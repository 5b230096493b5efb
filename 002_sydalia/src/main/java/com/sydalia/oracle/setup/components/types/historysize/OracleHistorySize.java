package com.sydalia.oracle.setup.components.types.historysize;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * This class is the mother class for all OracleHistorySize classes
 *
 */

public abstract class OracleHistorySize
        extends Code implements Comparable<OracleHistorySize>
{
    /**
     * Protected constructor
     *
     * @param code the code of this history size
     * @throws PssInternalException if the code cannot be set
     */
    protected OracleHistorySize(String code) throws PssInternalException
    {
        super(code);
    }

    /**
     * This method implements the comparator method, thus allowing a sorted
     * collection of history sizes, e.g. a TreeSet or TreeMap or a sorted List
     */
    public int compareTo(OracleHistorySize object2)
    {
        // Codes are compared as integers, so every code must parse as a number or a
        // NumberFormatException is thrown; numeric order puts "2" before "12", where string order
        // would not.
        return new Integer(this.getCode()).compareTo(new Integer(object2.getCode()));
    }

    /**
     * Resource text keys for history sizes begin with this prefix.
     */
    protected String getResourceTextPrefix()
    {
        return "ORACLE_HISTORY_";
    }
}
