/*
 * Edit setup mode, built with the text "edit", which reports that running it does not change the
 * database.
 */
package com.sydalia.infra.setup.core.types.mode;

////////////////////////////////////////////////////////////////////////////////////////////////
// Class: SetupModeEdit
//
// Purpose: Encapsulates the edit setup mode.
//
////////////////////////////////////////////////////////////////////////////////////////////////

public class SetupModeEdit extends SetupMode
{
    // CONSTRUCTORS **********************************************************************************
    public SetupModeEdit()
    {
        super("edit");
    }

    // PUBLIC METHODS ********************************************************************************
    public boolean isDbChanging()
    {
        // Of the three modes in this package, only edit returns false here.
        return false;
    }
}
