/*
 * Declares installation code UDSYC, the only one of these four codes reported as not always
 * connected.
 */
package com.sydalia.db2.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeDb2SymmetricCollector extends InstallationCode
{
    public InstallationCodeDb2SymmetricCollector()
    {
        super("UDSYC");
    }

    @Override
    public boolean isAlwaysConnectedToInstance()
    {
        return false;
    }
}
