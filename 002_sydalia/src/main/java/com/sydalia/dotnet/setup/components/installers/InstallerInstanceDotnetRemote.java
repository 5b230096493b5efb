/*
 * Remote .NET instance installer that keeps the base InstallerInstance behaviour except for the
 * three registry hooks. Those hooks have empty bodies, so add, remove and edit leave the registry
 * untouched.
 */
package com.sydalia.dotnet.setup.components.installers;

import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInstanceDotnetRemote extends InstallerInstance
{

    public InstallerInstanceDotnetRemote(SetupProcess setupProcessF) throws PssInternalException
    {
        super(setupProcessF);

    }

    @Override
    protected void registryAdd() throws PssInternalException
    {

    }

    @Override
    protected void registryRemove() throws PssInternalException
    {

    }

    @Override
    protected void registryEdit() throws PssInternalException
    {

    }

}
