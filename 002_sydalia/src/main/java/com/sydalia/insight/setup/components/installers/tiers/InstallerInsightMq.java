/*
 * Installs and uninstalls an instance on a component server by running product scripts. The script
 * input is built from the current setup process, which must be a SetupProcessTierMq because every
 * action casts to it. Install runs "is-mq-install" with just the installation folder, then an
 * action-items script whose input comes from getActionItemsScriptInput. Uninstall follows the same
 * pattern with its own two scripts. Edit simply repeats install, and its time estimate follows
 * install's.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.insight.setup.components.installers.InsightInstallerUtilities;
import com.sydalia.insight.setup.components.processes.SetupProcessTierMq;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInsightMq extends InstallerComponent {
    public InstallerInsightMq(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
        super(setupProcess, componentInstallation);
    }

    protected void doEdit() throws PssInternalException {
        doInstall();
    }

    protected void doInstall() throws PssInternalException {
        // The cast throws ClassCastException if this installer is run under any other setup
        // process type.
        SetupProcessTierMq tierMgr = (SetupProcessTierMq) getSetupProcess();

        ScriptInput input = new ScriptInput();
        input.addLineWithoutValue(tierMgr.getInstanceDbServer().getInstallationFolder());
        runScriptOnComponentServer("is-mq-install", input, true, false);

        input = getActionItemsScriptInput(tierMgr);
        runScriptOnComponentServer("is-mq-action-items-for-install", input, true, true);
    }

    protected void doUninstall() throws PssInternalException {
        SetupProcessTierMq tierMgr = (SetupProcessTierMq) getSetupProcess();
        DbServer dbComponent = tierMgr.getInstanceDbServer();

        ScriptInput input = new ScriptInput();
        // Install's first script leaves auto input as ScriptInput creates it, while uninstall
        // turns it off before adding any lines.
        input.setAutoInput(false);
        input.addLineWithoutValue(dbComponent.getInstallationFolder());
        // This path uses the instance server's name and has no trailing slash, whereas the
        // action-items input uses the collector server name. For example, server "srv1" and
        // instance "q1" give /instances/mq/srv1/q1 here.
        input.addLineWithoutValue("/instances/mq/" + dbComponent.getName() + "/" + tierMgr.getInstanceName());
        new InsightInstallerUtilities().addAmountOfAgents(input, getComponentInstallation());
        runScriptOnComponentServer("is-mq-uninstall", input, true, false);

        input = getActionItemsScriptInput(tierMgr);
        runScriptOnComponentServer("is-mq-uninstall-action-items", input, true, true);
    }

    /**
     * Builds the input shared by both action-items scripts, so install and uninstall send the same
     * keys. The three MQ values are required parameters of the setup process, and the instance id
     * is fetched with getAllocatedInstanceId(true).
     */
    private ScriptInput getActionItemsScriptInput(SetupProcessTierMq tierMgr) throws PssInternalException {
        ScriptInput result = new ScriptInput();
        result.setAutoInput(false);

        Parameters input = tierMgr.getParameters();
        result.addLineWithoutValue(tierMgr.getInstanceDbServer().getInstallationFolder());
        String instanceFolder = "/instances/mq/" + tierMgr.getCollectorServerName() + "/" + tierMgr.getInstanceName() + "/";
        result.addLineWithoutValue(instanceFolder);
        // The trailing slash on instanceFolder matters because these keys are appended to it
        // directly. With collector "c1" and instance "q1", the queue manager name lands under
        // /instances/mq/c1/q1/mq_qmgr_name.
        result.addLine(instanceFolder + "mq_home", input.getParameterValue("mq-home-directory", true));
        result.addLine(instanceFolder + "mq_lib", input.getParameterValue("mq-library", true));
        result.addLine(instanceFolder + "mq_qmgr_name", input.getParameterValue("mq-queue-manager-name", true));
        // The instance id is written under a fixed transient path rather than under the instance
        // folder, so its key does not vary by server or instance name.
        result.addLine("/transient/products/i3fp/install/properties/instance_id", tierMgr.getAllocatedInstanceId(true));

	    return result;
    }

    protected InstallerPriority getPriority() {
        return InstallerPriority.INSTALL_NORMAL;
    }

    protected int getTimeEstimationEdit() throws PssInternalException {
        return getTimeEstimationInstall();
    }

    /**
     * Estimates are fixed constants; edit reports install's 10 because edit runs the full install.
     */
    protected int getTimeEstimationInstall() throws PssInternalException {
        return 10;
    }

    protected int getTimeEstimationUninstall() throws PssInternalException {
        return 10;
    }
}
