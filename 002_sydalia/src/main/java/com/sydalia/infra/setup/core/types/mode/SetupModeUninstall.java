/*
 * Uninstall setup mode, built with the text "uninstall", which, like install, reports that running
 * it changes the database.
 */
package com.sydalia.infra.setup.core.types.mode;

////////////////////////////////////////////////////////////////////////////////////////////////
// Class: SetupModeUninstall
//
// Purpose: Encapsulates the uninstall setup mode.
//
////////////////////////////////////////////////////////////////////////////////////////////////

public class SetupModeUninstall extends SetupMode
{
    // CONSTRUCTORS **********************************************************************************
    public SetupModeUninstall()
    {
        super("uninstall");
    }

    // PUBLIC METHODS ********************************************************************************
    public boolean isDbChanging()
    {
        // Returning true groups uninstall with install as modes that change the database; only
        // edit differs.
        return true;
    }
}
