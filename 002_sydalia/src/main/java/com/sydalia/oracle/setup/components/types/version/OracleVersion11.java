package com.sydalia.oracle.setup.components.types.version;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * This class specifies the Generic Oracle version types
 */

public class OracleVersion11
        extends OracleVersion
{
    /**
     * constructor
     */
    public OracleVersion11() throws PssInternalException
    {
        // Must remain numeric and distinct from the other versions' codes.
        super("110");
    }

    /**
     * @return true if the version has full support, false otherwise
     */
    public boolean isSupported()
    {
        // Included in the supported versions list.
        return true;
    }
}
