/*
 * Defines the remote .NET application-tier setup process, named apptier-dn-remote. It declares no
 * components of its own. It adds a remote setup-mode validation entry to the inherited entries and
 * appends a remote instance installer whose registry hooks are empty. Parameters load in two
 * stages: a static helper shared with the remote J2EE process runs first on this process's
 * parameters, then the inherited loader runs.
 */
package com.sydalia.dotnet.setup.components.processes;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.dotnet.setup.components.installers.InstallerInstanceDotnetRemote;
import com.sydalia.infra.setup.components.entries.tier.EntryTierRemoteSetupModeValidate;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.j2ee.setup.components.processes.SetupProcessTierJ2eeRemote;
import com.sydalia.shared.util.exception.PssInternalException;

public class SetupProcessTierDotNetRemote extends SetupProcessTierRemote
{
    /**
     * Returned by getName to identify this process.
     */
    public static String PROCESS_NAME = "apptier-dn-remote";
    
    @Override
    public TechnologyCode getInstanceTechnology()
    {
        return RegisteredProductDotNet.TECHNOLOGY_DOTNET;
    }

    @Override
    public String getName()
    {
        return PROCESS_NAME;
    }


    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException
    {
        return null;
    }

    @Override
    protected SetupProcesses getRequiredProcesses() throws PssInternalException
    {
        return null;
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException
    {
        CollectionEntries collectionEntries = super.getCollectionEntries();

        collectionEntries.addEntry(new EntryTierRemoteSetupModeValidate(this));;

        return collectionEntries;
    }

    public ComponentInstallationType getCollectorType() throws PssInternalException
    {
        // Reports the remote type registered for the .NET product; the local process instead
        // builds a collector type.
        return RegisteredProductDotNet.TYPE_REMOTE;
    }

    @Override
    protected Installers getSelfInstallers() throws PssInternalException
    {
        // The remote instance installer is appended after the installers the base process
        // supplies.
        Installers installers = super.getSelfInstallers();

        installers.addInstaller(new InstallerInstanceDotnetRemote(this));

        return installers;
    }
    
    @Override
    protected void loadSelfParameters(LoadPasswords loadPasswordsF, boolean blockByServerVersionF) throws PssInternalException
    {
        // The J2EE remote helper is passed this process's parameters and runs before the inherited
        // loader.
        SetupProcessTierJ2eeRemote.loadSelfParametersShared(loadPasswordsF, blockByServerVersionF, getParameters());

        super.loadSelfParameters(loadPasswordsF, blockByServerVersionF);

    }    
    

}
