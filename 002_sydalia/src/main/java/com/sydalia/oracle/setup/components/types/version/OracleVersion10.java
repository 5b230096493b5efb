package com.sydalia.oracle.setup.components.types.version;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * This class specifies the Generic Oracle version types
 */

public class OracleVersion10
        extends OracleVersion
{
    /**
     * constructor
     */
    public OracleVersion10() throws PssInternalException
    {
        // Sorts between "90" and "110" in numeric order.
        super("100");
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
