/*
 * Declares installation code UDSAP and reports it as always connected to an instance.
 */
package com.sydalia.db2.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeDb2SapInterPoint extends InstallationCode
{
    public InstallationCodeDb2SapInterPoint()
    {
        super("UDSAP");
    }

    @Override
    public boolean isAlwaysConnectedToInstance()
    {
        return true;
    }
}
