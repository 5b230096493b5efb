package com.sydalia.oracle.setup.components.types.version;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * This class specifies the Oracle 8.1 types
 */

public class OracleVersion8
        extends OracleVersion
{
    /**
     * constructor
     */
    public OracleVersion8() throws PssInternalException
    {
        // Lowest numeric code, so it sorts first, though it is filtered out as unsupported.
        super("81");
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
