/*
 * Installs this product's schema for another product. The constructor records that product's code
 * and builds one InsightSchemaInstallScript from it. Install, uninstall and edit all run that same
 * script through doWork, and every time estimate is read from it too. Because the script is
 * created once per installer, all actions share one instance and its settings. Priority is the
 * only behaviour that depends on the kind of setup process.
 */
package com.sydalia.insight.setup.components.installers.focals;

import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInsightSchemaForIndepth extends InstallerComponent {
    /**
     * Set once in the constructor and never reassigned; every action and every time estimate goes
     * through it.
     */
    private SchemaInstallScript m_schemaScript;
    private String m_otherProduct;

    public InstallerInsightSchemaForIndepth(SetupProcess setupProcess, ComponentInstallation componentInstallation, ProductCode indepth) throws PssInternalException {
        super(setupProcess, componentInstallation);
        // The code is read once here, so the schema code is fixed at construction; for example,
        // product code "XY" yields schema code "ISXY" through InsightSchemaInstallScript.
        m_otherProduct = indepth.getCode();
        m_schemaScript = new InsightSchemaInstallScript(getSetupProcess(), m_otherProduct, componentInstallation);
    }

    protected void doInstall() throws PssInternalException {
        m_schemaScript.doWork();
    }

    protected void doUninstall() throws PssInternalException {
        m_schemaScript.doWork();
    }

    protected void doEdit() throws PssInternalException {
        m_schemaScript.doWork();
    }

    protected InstallerPriority getPriority() {
        // Framework setup processes move this installer down to the below-low band; every other
        // process type gets the below-normal band.
        if (getSetupProcess() instanceof SetupProcessFramework) {
            return InstallerPriority.INSTALL_BELOW_LOW;
        }
        return InstallerPriority.INSTALL_BELOW_NORMAL;
    }

    protected int getTimeEstimationEdit() throws PssInternalException {
        return m_schemaScript.getTimeEstimation();
    }

    protected int getTimeEstimationInstall() throws PssInternalException {
        return m_schemaScript.getTimeEstimation();
    }

    protected int getTimeEstimationUninstall() throws PssInternalException {
        return m_schemaScript.getTimeEstimation();
    }
}
