/*
 * Focal installation type with the fixed code "FP"; it reports not being always connected to an
 * instance, unlike the SDK type.
 */
package com.sydalia.infra.setup.core.types;

///////////////////////////////////////////////////////////////////////////////
// Class: InstallationCodeFocal
//
// Purpose: provides class for Focal installation type
//
///////////////////////////////////////////////////////////////////////////////

public class InstallationCodeFocal extends InstallationCode
{
    public InstallationCodeFocal()
    {
        super("FP");
    }

    public boolean isAlwaysConnectedToInstance()
    {
        return false;
    }
}
