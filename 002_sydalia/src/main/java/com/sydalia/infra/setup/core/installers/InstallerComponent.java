package com.sydalia.infra.setup.core.installers;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentInstallationPerInstance;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollectorDummy;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * a component installer hold a component installation.
 */
public abstract class InstallerComponent extends InstallerProcess {
    /**
     * Never null after construction; the constructor rejects null.
     */
    private ComponentInstallation m_installation;

    public InstallerComponent(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
        // The superclass takes the process mode first; it is replaced below by the component mode.
        super(process);
        m_installation = installation;

        if (m_installation == null) {
            throw new InfraException(null, "wrong usage of setup installer. component installation must not be null");
        }

        // verifying the installation object has been prepared.
        installation.verifyPrepared();

        // overriding the mode of the process with the mode of the component installation.
        setMode(m_installation.getMode());
    }

    protected ComponentInstallation getComponentInstallation() {
        return m_installation;
    }

    public String toString() {
        return super.toString() + " for component (" + m_installation + ")";
    }

    /**
     * invoke script on component installation
     * 
     * @param messageCode
     * @param input
     * @param oldStdoutFormat
     * @param simulateEnd
     * @throws PssInternalException
     */
    protected ScriptInstallation runScriptOnComponentServer(String messageCode,
        ScriptInput input,
        boolean oldStdoutFormat,
        boolean simulateEnd) throws PssInternalException {
        ScriptInstallation script = new ScriptInstallation(getSetupProcess(),
                                                              messageCode,
                                                              input,
                                                              getComponentInstallation().getServer());
        // simulateEnd only takes effect together with the old stdout format.
        if (oldStdoutFormat) {
            script.setOldStdoutFormat(true, simulateEnd);
        }
        script.setComponentInstallation(getComponentInstallation());
        script.invoke();
        return script;

    }

    /**
     * invoke script on component focal server
     * 
     * @param messageCode
     * @param input
     * @param oldStdoutFormat
     * @param simulateEnd
     * @throws PssInternalException
     */
    protected ScriptInstallation runScriptOnComponentFocalServer(String messageCode,
        ScriptInput input,
        boolean oldStdoutFormat,
        boolean simulateEnd) throws PssInternalException {
        // load metadata to find the focal server.
        DbInstallation focal = DbInstallation.loadByProductAndType(getComponentInstallation().getServer().getProxy(),
        	getComponentInstallation().getComponentInstallationType().getProductCode(),
            InstallationCode.FOCAL,
            false,
            true);

        // run the actual script.
        ScriptInstallation script = new ScriptInstallation(getSetupProcess(),
                                                              messageCode,
                                                              input,
                                                              focal.getServer());
        if (oldStdoutFormat) {
            script.setOldStdoutFormat(true, simulateEnd);
        }

        // Describes the focal installation by its product and installation code to build a
        // stand-alone installation object.
        ComponentInstallationTypeCollectorDummy focalType = 
        		new ComponentInstallationTypeCollectorDummy(
        				focal.getProduct().getProductCode(),
        				focal.getType().getInstallationCode());
        
        ComponentInstallation installationForActionItem;
        // Per-instance installations keep instance technology, server name and instance name so
        // the copy matches the original apart from type and server.
        if (getComponentInstallation() instanceof ComponentInstallationPerInstance) {
            ComponentInstallationPerInstance perInstance = (ComponentInstallationPerInstance) getComponentInstallation();
            
            // dummy component installation created for action item.
            installationForActionItem =
                new ComponentInstallationPerInstance(focalType,
                                              focal.getServer(),
                		                      perInstance.getInstanceTechnology(),
                                              perInstance.getInstanceServerName(),
                                              perInstance.getInstanceName());
        } else {
            // dummy component installation created for action item.
            installationForActionItem = new ComponentInstallation(focalType, focal.getServer());
        }
        // The copy takes the component mode; the script is given this copy.
        installationForActionItem.setMode(getComponentInstallation().getMode());

        script.setComponentInstallation(installationForActionItem);
        script.invoke();
            
        return script;

    }

    /**
     * Component installers delete nothing unless a subclass overrides this.
     */
    @Override
    protected void doDelete()
    throws PssInternalException {
        // do nothing. this is a default implementation.
    }
}
