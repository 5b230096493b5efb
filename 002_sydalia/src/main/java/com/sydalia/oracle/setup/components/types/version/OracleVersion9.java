package com.sydalia.oracle.setup.components.types.version;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * This class specifies the Generic Oracle version types
 */

public class OracleVersion9
        extends OracleVersion
{
    /**
     * constructor
     */
    public OracleVersion9() throws PssInternalException
    {
        // Sorts before "100" because codes are compared as integers.
        super("90");
    }

    /**
     * @return true if the version has full support, false otherwise
     */
    public boolean isSupported()
    {
        // Omitted from the supported versions list but still found by name.
        return false;
    }
}
