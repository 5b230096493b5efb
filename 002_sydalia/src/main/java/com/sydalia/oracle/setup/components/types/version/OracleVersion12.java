package com.sydalia.oracle.setup.components.types.version;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * This class specifies the Generic Oracle version types
 */
public class OracleVersion12
        extends OracleVersion
{
    /**
     * constructor
     */
    public OracleVersion12() throws PssInternalException
    {
        // Highest registered code, so it sorts last.
        super("120");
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
