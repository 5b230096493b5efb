/*
 * Describes the Tuxedo installation type of the Insight product as a collector component. When a
 * server is added it writes the Tuxedo technology defaults. The per-instance and removal registry
 * hooks do nothing, and every server passes validation. Files come from the agent package
 * specifier. Installation uses three installers, ending with agent control.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.InsightRegistryDefaults;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightAgent;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInsightTuxedo;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInstanceTuxedo;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeInsightTuxedo extends ComponentInstallationTypeCollector
{
    public ComponentInstallationTypeInsightTuxedo()
    {
        // Pairs the Insight product code with the Tuxedo installation code from
        // RegisteredProductInsight.
        super(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_TUXEDO);
    }
    
    public void registryAdd(SetupProcess a_process, DbServer a_server) throws PssInternalException
    {
        // Defaults are written per server only, for the fixed Tuxedo technology constant.
        new InsightRegistryDefaults(a_server).setTechnologyDefaults(RegisteredProductInsight.TECHNOLOGY_TUXEDO);
    }
    
    /**
     * Adding an instance writes no registry entries.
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
     * A new agent package specifier is returned on each call.
     */
    public PackagesSpecifier getFilesHandler() throws PssInternalException
    {
        return new PackagesSpecifierInsightAgent();
    }
    
    @Override
	public boolean isServerValid(DbServer a_server) throws PssInternalException {
		// Every server is accepted without inspection.
		return true;
	}

    public Installers getInstallers(SetupProcess a_process, ComponentInstallation a_installation) throws PssInternalException
    {
        // Order of addition is Tuxedo instance, Insight Tuxedo, then agent control. The last two
        // receive the installation, and agent control is also given true.
        Installers installers = new Installers();
        installers.addInstaller(new InstallerInstanceTuxedo(a_process));
        installers.addInstaller(new InstallerInsightTuxedo(a_process, a_installation));
        installers.addInstaller(new AgentControl(a_process, a_installation, true));
        return installers;
    }
}
