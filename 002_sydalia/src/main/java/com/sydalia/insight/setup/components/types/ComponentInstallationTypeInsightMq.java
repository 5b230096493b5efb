/*
 * Defines the Insight MQ collector installation type. When it is added, it applies the Insight
 * registry defaults for the MQ technology on the server. It installs with the Insight agent
 * package specifier. Its installers set up the MQ instance, then Insight MQ, then agent control.
 * The per-instance registry hooks and removal do nothing, and every server is accepted.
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
import com.sydalia.insight.setup.components.installers.tiers.InstallerInsightMq;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInstanceMq;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeInsightMq extends ComponentInstallationTypeCollector {

    public ComponentInstallationTypeInsightMq() {
        super(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_MQ);
    }

    @Override
    public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
        // Defaults are chosen by technology code, so passing the MQ code selects the MQ set. The
        // process argument is not consulted.
        new InsightRegistryDefaults(server).setTechnologyDefaults(RegisteredProductInsight.TECHNOLOGY_MQ);
    }

    public void registryAddPerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {
    }

    public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
    }

    public void registryRemovePerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {
    }

    /**
     * No check is made, so any server passes.
     */
    public boolean isServerValid(DbServer server) throws PssInternalException {
        return true;
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException {
        return new PackagesSpecifierInsightAgent();
    }

    @Override
    public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation installation) throws PssInternalException {
        // The instance installer is added before the Insight MQ installer. AgentControl gets true
        // as its third argument, while the network type's "other" tier passes false.
        Installers installers = new Installers();
        installers.addInstaller(new InstallerInstanceMq(setupProcess));
        installers.addInstaller(new InstallerInsightMq(setupProcess, installation));
        installers.addInstaller(new AgentControl(setupProcess, installation, true));
        return installers;
    }
}
