package com.sydalia.infra.setup.core.product;

import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * What a product adds to every setup: its setup processes, and for each setup process its
 * components, installers, files, collection entries and parameters. Each method may return null
 * when the product adds nothing.
 */
public abstract class ProductSetupHandler {

    /**
     * @return the files of the component that this product lays down, or null
     */
    public abstract PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException;

    /**
     * A null answer is skipped when the components of all products are joined.
     */
    public abstract ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException;

    /**
     * @return the setup processes of the product, registered by their names
     */
    public abstract SetupProcesses reportSetupProcesses() throws PssInternalException;

    public abstract Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException;

    /**
     * A null answer is skipped when the entries of all products are joined.
     */
    public abstract CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException;

    /**
     * Called for every setup process, including those of other products, so a handler must leave
     * alone the processes it does not know.
     */
    public abstract void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException;
}
