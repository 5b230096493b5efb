/*
 * Detects network settings on a component server and installs or removes the network scripts that
 * all network installations on that server share. Install and edit both run detection first, which
 * stores the detected values as per-server parameters on the setup process. Install then runs the
 * verify, install and action-items scripts only when no network installation is recorded on the
 * server yet. Uninstall runs its scripts only when this is the last network installation instance
 * on the server, so earlier removals leave the shared scripts in place.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.installers.InsightInstallerUtilities;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ListIterator;

public class InstallerInsightNetwork extends InstallerComponent {
    public InstallerInsightNetwork(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
        super(setupProcess, componentInstallation);
    }

    protected void doEdit() throws PssInternalException {
        detectNetworkSettings();
    }

    protected void doInstall() throws PssInternalException {
        detectNetworkSettings();

        // Detection runs before this check, so every install refreshes the per-server parameters
        // even when the scripts are already present.
        if (!isFirstOnServer()) {
            return;
        }

        installScripts();
    }

    /**
     * Looks up the server's existing network installation with both flags false. A null result
     * means none is recorded yet, so this installation is treated as the first.
     */
    private boolean isFirstOnServer() throws PssInternalException {
        DbServer dbComponent = getComponentInstallation().getServer();
        DbInstallation networkInstallation = RegisteredProductInsight.TYPE_NETWORK.getDbInstallation(dbComponent, false, false);
        if (networkInstallation == null) {
            return true;
        }
        return false;
    }

    /**
     * Counts the instances of the server's network installation; a count of exactly one is taken
     * as the one being removed. With a count of 2 the method returns false, and uninstall leaves
     * the scripts in place. Unlike isFirstOnServer, this lookup passes true for both flags.
     */
    private boolean isLastOnServer() throws PssInternalException {
        DbServer dbComponent = getComponentInstallation().getServer();
        DbInstallation networkInstallation = RegisteredProductInsight.TYPE_NETWORK.getDbInstallation(dbComponent, true, true);

        if (networkInstallation.getInstallationInstances(false).size() == 1) {
            return true;
        }

        return false;
    }

    private void installScripts() throws PssInternalException {
        DbServer dbComponent = getComponentInstallation().getServer();

        // Three scripts run in order: verify, install, then action items. Each gets a fresh input
        // that starts with the installation folder.
        ScriptInput scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        scriptInput.addLineWithoutValue(dbComponent.getInstallationFolder());
        runScriptOnComponentServer("is-tcp-verify", scriptInput, true, false);

        scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        scriptInput.addLineWithoutValue(dbComponent.getInstallationFolder());
        // The install and action-items scripts receive the same fixed values for these two keys,
        // so a change to one should be mirrored in the other; only action items also receive
        // planned.
        scriptInput.addLine("is-action-upgrade", "0");
        scriptInput.addLine("v6-i3-root", "none");
        runScriptOnComponentServer("is-tcp-install", scriptInput, true, false);

        scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        scriptInput.addLineWithoutValue(dbComponent.getInstallationFolder());
        scriptInput.addLine("is-action-upgrade", "0");
        scriptInput.addLine("v6-i3-root", "none");
        scriptInput.addLine("planned", "0");
        runScriptOnComponentServer("is-tcp-actions-items", scriptInput, true, true);
    }

    /**
     * Runs is-tcp-detect and turns its results into setup parameters whose names end with "_" plus
     * the server name, which keeps each server's values apart; for example, server "h1" yields
     * detected-network-kernel-device_h1.
     */
    private void detectNetworkSettings() throws PssInternalException {
        DbServer dbComponent = getComponentInstallation().getServer();
        ScriptInput scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        scriptInput.addLineWithoutValue(dbComponent.getInstallationFolder());
        scriptInput.addLineWithoutValue(dbComponent.getName());
        ScriptInstallation scriptInstallation = runScriptOnComponentServer("is-tcp-detect", scriptInput, true, true);

        ComplexParameter netIps;
        // When the script actually ran, at least one result is required, otherwise an
        // InfraException is raised. Every result is cast to ScriptResultDetect, so any other
        // result type raises ClassCastException.
        if (scriptInstallation.isRunScriptRequired()) {
            if (scriptInstallation.getScriptResults().size() == 0) {
                throw new InfraException(null, "missing detected data in script is-tcp-detect result");
            }
            ListIterator<ScriptResult> iterator = scriptInstallation.getScriptResults().listIterator();
            while (iterator.hasNext()) {
                ScriptResultDetect result = (ScriptResultDetect)iterator.next();
                // Names are matched by substring with indexOf, so any detected name containing the
                // key qualifies. A later matching result overwrites an earlier one for the same
                // parameter.
                if (result.getDetectedName().indexOf("kernel_device_name") != -1) {
                    getSetupProcess().getParameters().setParameter("detected-network-kernel-device_" + dbComponent.getName(), result.getDetectedValue());
                }
                if (result.getDetectedName().indexOf("distributed_network") != -1) {
                    getSetupProcess().getParameters().setParameter("detected-distributed-network_" + dbComponent.getName(), result.getDetectedValue());
                }
                if (result.getDetectedName().indexOf("physical_server") != -1) {
                    getSetupProcess().getParameters().setParameter("detected-physical-server_" + dbComponent.getName(), result.getDetectedValue());
                }
            }

            // The ips parameter is built from the whole result list, including the entries already
            // read above, under products/insight/hosts/<server>/ips with entries named ip.
            netIps = new ComplexParameter("detected-network-ips_" + dbComponent.getName(), scriptInstallation.getScriptResults(), "products/insight/hosts/" + dbComponent.getName() + "/ips", "ip", null);
        } else {
            // When the script did not need to run, fixed defaults are stored: kernel device
            // /dev/tcp and a single loopback ip 127.0.0.1. The distributed-network and
            // physical-server parameters are not set in this branch.
            getSetupProcess().getParameters().setParameter("detected-network-kernel-device_" + dbComponent.getName(), "/dev/tcp");
            netIps = new ComplexParameter("detected-network-ips_" + dbComponent.getName(), "ip", "127.0.0.1");
        }
        // Both branches reach this line, so the per-server ips parameter exists after every
        // successful detection.
        getSetupProcess().getParameters().setParameter(netIps);
    }

    protected void doUninstall() throws PssInternalException {
        if (!isLastOnServer()) {
            return;
        }

        DbServer dbComponent = getComponentInstallation().getServer();

        ScriptInput scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        scriptInput.addLineWithoutValue(dbComponent.getInstallationFolder());
        new InsightInstallerUtilities().addAmountOfAgents(scriptInput, getComponentInstallation());
        // planned is passed as the int 0 here, whereas the install path passes the string "0".
        scriptInput.addLine("planned", 0);
        runScriptOnComponentServer("is-istcp-uninstall", scriptInput, true, false);

        // The uninstall action-items script gets only the installation folder.
        scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        scriptInput.addLineWithoutValue(dbComponent.getInstallationFolder());
        runScriptOnComponentServer("is-istcp-uninstall-action-items", scriptInput, true, true);
    }

    protected InstallerPriority getPriority() {
        return InstallerPriority.INSTALL_NORMAL;
    }

    protected int getTimeEstimationEdit() throws PssInternalException {
        // Edit only runs detection, which is why its estimate is 5 compared with 20 for install.
        return 5;
    }

    protected int getTimeEstimationInstall() throws PssInternalException {
        return 20;
    }

    protected int getTimeEstimationUninstall() throws PssInternalException {
        return 10;
    }
}
