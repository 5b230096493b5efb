/*
 * SDK installation type whose code is supplied by the caller rather than fixed, and which always
 * reports being connected to an instance.
 */
package com.sydalia.infra.setup.core.types;

///////////////////////////////////////////////////////////////////////////////
// Class: InstallationCodeSdk
//
// Purpose: provides class for SDK installation type
//
///////////////////////////////////////////////////////////////////////////////

public class InstallationCodeSdk extends InstallationCode
{
    public InstallationCodeSdk(String code)
    {
        super(code);
    }

    public boolean isAlwaysConnectedToInstance()
    {
        return true;
    }
}
