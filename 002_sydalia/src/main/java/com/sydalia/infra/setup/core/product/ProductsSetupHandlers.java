/*
 * Collects the setup handlers of the registered products and merges what each contributes to a
 * setup process (parameters, components, installers, transferred files and collection entries)
 * into one result. Every merge asks the handlers in the order they were added. Adding a handler
 * also puts its reported setup processes into one shared table, which getSetupProcess and
 * getSetupProcessName then look names up in. A handler counts only for queries made after
 * addSetupHandler has run for it.
 */
package com.sydalia.infra.setup.core.product;

import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.LinkedList;

/**
 * The setup handlers of all registered products: asks each for its part and joins the answers,
 * and finds a setup process class by its name.
 */
public class ProductsSetupHandlers {

    /**
     * The order of this list is the order every loop below asks the handlers in, so a later
     * product's contributions come after an earlier one's.
     */
    private LinkedList<ProductSetupHandler> m_handlers = new LinkedList<ProductSetupHandler>();
    private ClassesTable<SetupProcess> m_processes = new ClassesTable<SetupProcess>();

    public void addSetupHandler(ProductSetupHandler handler) throws PssInternalException {
        m_handlers.add(handler);
        SetupProcesses processes = handler.reportSetupProcesses();
        if (processes != null) {
            // Hands the shared table to the reported processes, which is how they become reachable
            // by name; a handler that reports null adds no processes but still takes part in every
            // merge below.
            processes.setClassHandlers(m_processes);
        }
    }

    /**
     * @return a new process of the name; null when no product has one and it is not mandatory
     */
    public SetupProcess getSetupProcess(String name, boolean mandatory) throws PssInternalException {
        return m_processes.getClassInstance(name, mandatory);
    }

    public String getSetupProcessName(SetupProcess process) throws PssInternalException {
        return m_processes.getInstanceCode(process, true);
    }

    public void loadParameters(SetupProcess process, LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
        for (ProductSetupHandler handler : m_handlers) {
            // Nothing is merged here: each handler loads its own parameters into the same process
            // object, one after another in handler order.
            handler.loadParameters(process, loadPasswords, blockByServerVersion);
        }
    }

    public ComponentsInstallations getComponents(SetupProcess process) throws PssInternalException {
        // Starts empty, so with no handlers, or only handlers that return null, the caller gets an
        // empty collection rather than null.
        ComponentsInstallations components = new ComponentsInstallations();
        for (ProductSetupHandler handler : m_handlers) {
            ComponentsInstallations handlerComponents = handler.getComponents(process);
            // A product with no components for this process returns null and is skipped.
            if (handlerComponents != null) {
                components.addComponentsInstallations(handlerComponents);
            }
        }
        return components;
    }

    public Installers getInstallers(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException {
        Installers installers = new Installers();
        for (ProductSetupHandler handler : m_handlers) {
            // The installers for this one component from every product are appended in handler
            // order.
            installers.addInstallers(handler.getInstallers(process, componentInstallation));
        }
        return installers;
    }

    /**
     * @param subComponentCode the part of the component whose files are wanted, or null for all
     */
    public TransferredFiles getTransferredFiles(SetupProcess process, ComponentInstallation componentInstallation, String subComponentCode) throws PssInternalException {
        TransferredFiles files = new TransferredFiles();
        for (ProductSetupHandler handler : m_handlers) {
            PackagesSpecifier specifier = handler.getFilesHandler(componentInstallation);
            // Only products that have a files handler for this component contribute files.
            if (specifier == null) {
                continue;
            }
            // A null sub-component code asks for all files of the component on its server; any
            // other code narrows the request to that sub-component.
            if (subComponentCode == null) {
                files.addFiles(specifier.getFilesForInstallationComponent(process, componentInstallation.getServer()));
            } else {
                files.addFiles(specifier.getFilesForInstallationComponent(process, componentInstallation.getServer(), subComponentCode));
            }
        }
        return files;
    }

    public CollectionEntries getCollectionEntries(SetupProcess process) throws PssInternalException {
        CollectionEntries entries = new CollectionEntries();
        for (ProductSetupHandler handler : m_handlers) {
            // A null answer means the product adds no collection entries for this process, and it
            // is skipped.
            CollectionEntries handlerEntries = handler.getCollectionEntries(process);
            if (handlerEntries != null) {
                entries.addEntries(handlerEntries);
            }
        }
        return entries;
    }
}
