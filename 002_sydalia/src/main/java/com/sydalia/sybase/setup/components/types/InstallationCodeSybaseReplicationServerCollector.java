/*
 * Installation code for the replication server collector. It hands SYREP to its superclass and
 * reports that it is always connected to an instance.
 */
package com.sydalia.sybase.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeSybaseReplicationServerCollector extends InstallationCode
{
    public InstallationCodeSybaseReplicationServerCollector()
    {
        super("SYREP");
    }
    
    public boolean isAlwaysConnectedToInstance()
    {
        return true;
    }
}
