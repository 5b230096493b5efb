/*
 * Install setup mode, built with the text "install", which reports that running it changes the
 * database.
 */
package com.sydalia.infra.setup.core.types.mode;

////////////////////////////////////////////////////////////////////////////////////////////////
// Class: SetupModeInstall
//
// Purpose: Encapsulates the install setup mode.
//
////////////////////////////////////////////////////////////////////////////////////////////////

public class SetupModeInstall extends SetupMode
{
    // CONSTRUCTORS **********************************************************************************
    public SetupModeInstall()
    {
        super("install");
    }

    // PUBLIC METHODS ********************************************************************************
    public boolean isDbChanging()
    {
        // Install and uninstall both return true, so code that branches on this cannot tell them
        // apart.
        return true;
    }
}
