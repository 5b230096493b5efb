/*
 * Installs and removes an instance on a component server through product scripts. Install derives
 * a transient instance folder from the server name and the instance-name parameter, then runs the
 * verify, install and action-items scripts in that order; edit repeats the whole install.
 * Uninstall passes the count of TECHNOLOGY_OA instances on the server and the agent amount before
 * running its uninstall and action-items scripts. Every script gets the server's installation
 * folder as its first line.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.insight.setup.components.installers.InsightInstallerUtilities;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInsightOa extends InstallerComponent {
    public InstallerInsightOa(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
        super(setupProcess, componentInstallation);
    }

    protected void doEdit() throws PssInternalException {
        doInstall();
    }

    protected void doInstall() throws PssInternalException {
        String oaInstanceName = getSetupProcess().getParameters().getParameterValue("instance-name", true);
        // For example, server "srv1" and instance name "inst1" give
        // /transient/instances/oa/srv1/inst1. The same folder is passed to both verify and
        // install, so the two scripts see one path.
        String folder = "/transient/instances/oa/" + getComponentInstallation().getServer().getName() + "/" + oaInstanceName;

        installVerify(folder);
        install(folder);
        installActionItems();
    }

    protected void doUninstall() throws PssInternalException {
        ScriptInput scriptInput = new ScriptInput();
        scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
        // The count is taken when uninstall starts, from getInstances(false) filtered to
        // TECHNOLOGY_OA, and it is sent as the value of the amount_of_instances_left_on_server
        // key.
        scriptInput.addLine("amount_of_instances_left_on_server", getComponentInstallation().getServer().getInstances(false).filterByTechnology(RegisteredProductOracle.TECHNOLOGY_OA).size());
        new InsightInstallerUtilities().addAmountOfAgents(scriptInput, getComponentInstallation());

        runScriptOnComponentServer("is-oa-uninstall", scriptInput, true, false);

        scriptInput = new ScriptInput();
        scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());

        runScriptOnComponentServer("is-oa-uninstall-action-items", scriptInput, true, true);
    }

    private void installVerify(String folder) throws PssInternalException {
        ScriptInput scriptInput = new ScriptInput();
        scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
        scriptInput.addLineWithoutValue(folder);
        // The collection mode is keyed under the instance folder and taken from the required
        // oa-form-mode parameter.
        scriptInput.addLine(folder + "/oa_collection_mode", getSetupProcess().getParameters().getParameterValue("oa-form-mode", true));
        // is_j2ee_exists becomes "1" when the server holds at least one installation of the J2ee
        // collector type and stays "0" otherwise. is_tcp_exists is always sent as "1" without any
        // check.
        String is_j2ee_exists = "0";
        if (getComponentInstallation().getServer().getInstallations(false).filterByInstallationType(RegisteredProductJ2ee.INSTALLATION_COLLECTOR).size()>0) {
            is_j2ee_exists = "1";
        }
        scriptInput.addLine("is_j2ee_exists", is_j2ee_exists);
        scriptInput.addLine("is_tcp_exists", "1");

        runScriptOnComponentServer("is-oa-verify", scriptInput, true, false);
    }

    private void install(String folder) throws PssInternalException {
        ScriptInput scriptInput = new ScriptInput();
        scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
        scriptInput.addLineWithoutValue(folder);

        runScriptOnComponentServer("is-oa-install", scriptInput, true, false);
    }

    /**
     * The action-items script receives only the installation folder and a fixed is-action-upgrade
     * of 0, not the instance folder.
     */
    private void installActionItems() throws PssInternalException {
        ScriptInput scriptInput = new ScriptInput();
        scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
        scriptInput.addLine("is-action-upgrade", "0");

        runScriptOnComponentServer("is-oa-action-items", scriptInput, true, true);
    }

    protected InstallerPriority getPriority() {
        return InstallerPriority.INSTALL_NORMAL;
    }

    protected int getTimeEstimationEdit() throws PssInternalException {
        return getTimeEstimationInstall();
    }

    /**
     * Edit reports install's 15, which matches edit rerunning the full install.
     */
    protected int getTimeEstimationInstall() throws PssInternalException {
        return 15;
    }

    protected int getTimeEstimationUninstall() throws PssInternalException {
        return 10;
    }
}
