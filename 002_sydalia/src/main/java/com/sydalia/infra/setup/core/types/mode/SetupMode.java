package com.sydalia.infra.setup.core.types.mode;

import com.sydalia.shared.util.collection.Code;

///////////////////////////////////////////////////////////////////////////////
// Class: SetupMode
//
// Purpose: A mode of setup execution (install, edit or uninstall). Its code is the key by which
//          FactorySetupMode finds it and the value of the setup mode parameter.
//
///////////////////////////////////////////////////////////////////////////////

public abstract class SetupMode extends Code
{
    // STATIC MEMBER VARIABLES ***********************************************************************
    // Own instances rather than FactorySetupMode's, so that neither class reads the other's fields
    // while it is being initialized; modes are equal by code.
    public final static SetupMode INSTALL = new SetupModeInstall();
    public final static SetupMode EDIT = new SetupModeEdit();
    public final static SetupMode UNINSTALL = new SetupModeUninstall();

    // CONSTRUCTORS **********************************************************************************
    protected SetupMode(String code)
    {
        // The code must be unique among modes, since modes are equal by code and FactorySetupMode
        // finds them by it.
        super(code);
    }

    // PUBLIC METHODS ********************************************************************************
    /**
     * @return whether a setup in this mode changes the database
     */
    public abstract boolean isDbChanging();

    /**
     * Prefix of the resource text keys of the setup modes.
     */
    protected String getResourceTextPrefix()
    {
        return "SETUP_MODE_";
    }
}
