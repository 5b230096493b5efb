/*
 * Supplies TPM's setup behaviour to the setup framework: which package specifier delivers files
 * for a component, and which components, collection entries and parameters a setup process gets.
 * Only a SetupProcessFramework process receives components, entries or parameter loading; any
 * other process gets empty collections and nothing is loaded. The parameter names "install-tpm"
 * and "tpm-server-machine-name" link these methods to the TPM entry classes, so a rename must be
 * made in all of them.
 */
package com.sydalia.tpm.setup.components;

import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.parameter.ParametersLoader;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.tpm.setup.components.entries.EntryTpmFocalRequiredComponents;
import com.sydalia.tpm.setup.components.entries.EntryTpmInstall;
import com.sydalia.tpm.setup.components.entries.EntryTpmServer;
import com.sydalia.tpm.setup.components.entries.EntryTpmSupportMatrix;
import com.sydalia.tpm.setup.components.files.PackagesSpecifierTpmForBa;
import com.sydalia.tpm.setup.components.files.PackagesSpecifierTpmForI3fp;

public class ProductSetupHandlerTpm extends ProductSetupHandler
{

    /**
     * Picks the file set from the component's infrastructure installation type, compared with
     * equals. A BA component gets only the TPM "ba" zip. A focal component gets that zip plus the
     * "i3fp", "ini" and "ui" zips.
     */
    @Override
    public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException
    {
        if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA))
        {
            return new PackagesSpecifierTpmForBa();
        }
        else if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
        {
            return new PackagesSpecifierTpmForI3fp();
        }
        // Any other type yields null, so callers must handle a component that has no TPM files.
        return null;
    }

    @Override
    public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException
    {
        ComponentsInstallations componentInstallations = new ComponentsInstallations();
        // A non-framework process skips this block and gets back an empty collection.
        if (setupProcess instanceof SetupProcessFramework)
        {
            FactoryComponentInstallation factory = new FactoryComponentInstallation();

            // Builds the TPM focal component from the server-name parameter and the install flag.
            // The argument order is server first, then flag, which is the reverse of the call in
            // loadParameters.
            ComponentInstallation fpComponentInstallation = factory.produceOptionalUnique(setupProcess, RegisteredProductTpm.TYPE_FOCAL, "tpm-server-machine-name", "install-tpm");
            componentInstallations.addComponentInstallation(fpComponentInstallation);
        }

        return componentInstallations;
    }

    /**
     * Returns null rather than a collection; getInstallers below does the same, so callers must
     * check for null.
     */
    @Override
    public SetupProcesses reportSetupProcesses() throws PssInternalException
    {
        return null;
    }

    @Override
    public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
    {
        return null;
    }

    @Override
    public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException
    {
        CollectionEntries collectionEntries = new CollectionEntries();
        // Entries are added in a fixed order. The install-flag default and the server-name default
        // come first, followed by the required-component check and the support matrix, which use
        // those same parameter names.
        if (setupProcess instanceof SetupProcessFramework)
        {
            collectionEntries.addEntry(new EntryTpmInstall(setupProcess));
            collectionEntries.addEntry(new EntryTpmServer(setupProcess));
            collectionEntries.addEntry(new EntryTpmFocalRequiredComponents(setupProcess));
            collectionEntries.addEntry(new EntryTpmSupportMatrix(setupProcess));

            // Appends the shared server-selection entries for the same two parameters, passed
            // server name first.
            collectionEntries.addEntries(SetupProcessServer.getCollectionEntries(setupProcess, "tpm-server-machine-name", "install-tpm"));
        }
        return collectionEntries;
    }

    @Override
    public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswors, boolean blockByServerVersion) throws PssInternalException
    {
        if (setupProcess instanceof SetupProcessFramework)
        {
            ParametersLoader parametersLoader = new ParametersLoader(setupProcess);
            // Loads the TPM focal server name and install flag. The install flag comes before the
            // server name here, unlike in getComponents. loadPasswors and blockByServerVersion are
            // passed through unchanged.
            parametersLoader.loadServerAndExistParameter(RegisteredProductTpm.TYPE_FOCAL, "install-tpm", "tpm-server-machine-name", loadPasswors, blockByServerVersion);
        }
    }

}
