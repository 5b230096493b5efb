/*
 * Declares installation code UDSYM and reports it as always connected to an instance.
 */
package com.sydalia.db2.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeDb2SymmetricMapping extends InstallationCode
{
    public InstallationCodeDb2SymmetricMapping()
    {
        super("UDSYM");
    }

    @Override
    public boolean isAlwaysConnectedToInstance()
    {
        return true;
    }
}
