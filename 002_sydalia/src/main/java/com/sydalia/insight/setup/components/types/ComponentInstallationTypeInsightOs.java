/*
 * Describes the OS installation type of the Insight product as a collector component. When a
 * server is added it writes the OS technology defaults through InsightRegistryDefaults. The
 * per-instance and removal registry hooks do nothing, and every server passes validation. For
 * files it returns a new agent package specifier, and for installation it returns a fixed set of
 * three installers.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.InstallerBaseInstanceApptiers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.InsightRegistryDefaults;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightAgent;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInsightOs;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInstanceOs;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeInsightOs extends ComponentInstallationTypeCollector
{
    public ComponentInstallationTypeInsightOs()
    {
        // Pairs the Insight product code with the OS installation code; both are constants of
        // RegisteredProductInsight.
        super(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_OS);
    }
    
    public void registryAdd(SetupProcess a_process, DbServer a_server) throws PssInternalException
    {
        // Defaults are written once per server here and not per instance, because the per-instance
        // hook below is empty.
        new InsightRegistryDefaults(a_server).setTechnologyDefaults(RegisteredProductInsight.TECHNOLOGY_OS);
    }
    
    /**
     * Adding an instance changes nothing, so the registry stays as the server-level add left it.
     */
    public void registryAddPerInstance(SetupProcess a_process, DbServer a_server, DbInstance a_instance) throws PssInternalException
    {
    }
    
    public void registryRemove(SetupProcess a_process, DbServer a_server) throws PssInternalException
    {
    }
    
    public void registryRemovePerInstance(SetupProcess a_process, DbServer a_server, DbInstance a_instance) throws PssInternalException
    {
    }

    /**
     * Each call builds a fresh specifier; the OS, SDK, Tuxedo, VMware and remote-collector types
     * here all return this same specifier type.
     */
    public PackagesSpecifier getFilesHandler() throws PssInternalException
    {
        return new PackagesSpecifierInsightAgent();
    }
    
    /**
     * No property of the server is checked, so every server qualifies for this type.
     */
    public boolean isServerValid(DbServer a_server) throws PssInternalException
    {
        return true;
    }
    
    public Installers getInstallers(SetupProcess a_process, ComponentInstallation a_installation) throws PssInternalException
    {
        // Three installers are added in a fixed order: OS instance, then base instance for app
        // tiers, then the Insight OS installer. Only the last of them is given the installation
        // itself.
        Installers installers = new Installers();
        installers.addInstaller(new InstallerInstanceOs(a_process));
        installers.addInstaller(new InstallerBaseInstanceApptiers(a_process));
        installers.addInstaller(new InstallerInsightOs(a_process, a_installation));
        return installers;
    }
}
