/*
 * Defines the Insight collector installation type for OA tiers. When it is added, it applies the
 * OA technology registry defaults. For each instance it deletes the instance's J2EE instance name
 * key. It writes the key back only when the tier is in servlet form mode with Insight installed,
 * then syncs the instance directory to the proxy. The same key binding serves registryLoad and
 * getExistingJ2eeInstance. Installation uses a single Insight OA installer.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.insight.setup.components.InsightRegistryDefaults;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightAgent;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInsightOa;
import com.sydalia.insight.setup.components.types.form.OaFormMode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOa;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeInsightOa extends ComponentInstallationTypeCollector {

    /**
     * Set by initRegistryParameters on each copy call. It stays null when the servlet-with-Insight
     * condition fails, and copy then does nothing.
     */
    private RegistryParameter         m_j2eeInstance;

    public ComponentInstallationTypeInsightOa() {
        super(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_OA);
    }

    public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {

        new InsightRegistryDefaults(server).setTechnologyDefaults(RegisteredProductOracle.TECHNOLOGY_OA);
    }

    /**
     * The cast means only OA tier processes are accepted. The key is deleted before copy, so the
     * registry keeps no earlier J2EE instance name once the condition stops holding. The sync runs
     * last so the proxy receives the final state of the whole instance directory.
     */
    public void registryAddPerInstance(SetupProcess setupProcess, DbServer server, DbInstance instance) throws PssInternalException {
        SetupProcessTierOa process = (SetupProcessTierOa) setupProcess;
        String path = "/registry/instances/oa/" + process.getInstanceServerName() + '/' + process.getInstanceName();

        RegistryWrapper.delete(path + "/oa_je_instance_name", process);

        copy(process, true);

        QuickRegistryFileSync.syncFileToProxyByPath(path, process.getProxy().getId(), false);
    }

    /**
     * Runs copy in load mode. Unlike registryAddPerInstance, nothing is deleted or synced.
     */
    public void registryLoad(SetupProcess process) throws PssInternalException {
        copy(process, false);
    }

    /**
     * Binds 'j2ee-instance-name' to the instance's oa_je_instance_name key, for example
     * /registry/instances/oa/srv1/inst1/oa_je_instance_name. The cast requires an OA tier process.
     */
    private RegistryParameter getJ2eeInstanceRegistry(SetupProcess setupProcess) throws PssInternalException {
        SetupProcessTierOa process = (SetupProcessTierOa) setupProcess;
        return new RegistryParameter("j2ee-instance-name", "/registry/instances/oa/" + process.getInstanceServerName() + '/' + process.getInstanceName() + "/oa_je_instance_name");
    }

    /**
     * Both conditions must hold: 'oa-form-mode' equals SERVLET and the 'install-insight' flag is
     * true. Otherwise the field stays null.
     */
    private void initRegistryParameters(SetupProcess process) throws PssInternalException {
        m_j2eeInstance = null;
        if (OaFormMode.SERVLET.equals(process.getParameters().getParameterValue("oa-form-mode", true)) && process.getParameters().getParameterValueAsBoolean("install-insight", true)) {
            m_j2eeInstance = getJ2eeInstanceRegistry(process);
        }
    }

    private void copy(SetupProcess process, boolean installMode) throws PssInternalException {
        initRegistryParameters(process);

        if (m_j2eeInstance != null) {
            m_j2eeInstance.copy(process, installMode);
        }
    }

    public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
    }

    public void registryRemovePerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {
    }

    public boolean isServerValid(DbServer server) throws PssInternalException {
        return true;
    }

    public PackagesSpecifier getFilesHandler() throws PssInternalException {
        return new PackagesSpecifierInsightAgent();
    }

    /**
     * Only the Insight OA installer is added, with no separate instance or agent control
     * installer.
     */
    public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation installation) throws PssInternalException {
        Installers installers = new Installers();

        installers.addInstaller(new InstallerInsightOa(setupProcess, installation));

        return installers;
    }

    /**
     * Reads the key through the process's proxy with the not-found-ignoring lookup, whatever the
     * current form mode.
     */
    public String getExistingJ2eeInstance(SetupProcess process) throws PssInternalException {
        RegistryParameter j2eeInstance = getJ2eeInstanceRegistry(process);
        return j2eeInstance.getFromRegistryIgnoreNotFound(process.getProxy());
    }
}
