package com.sydalia.oracle.setup.components.types.historysize;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * History size of 4 hour(s): the code is the number of hours the collector keeps.
 */
public class OracleHistorySize4 extends OracleHistorySize
{
    /**
     * Must declare PssInternalException, since the base constructor can throw it.
     */
    public OracleHistorySize4() throws PssInternalException
    {
        // The hour count goes up as text, since the base class takes a string.
        super("4");
    }
}
