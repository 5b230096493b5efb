/*
 * Installs and uninstalls the OS tier component on its server by running named scripts, each fed a
 * ScriptInput whose first line is the server's installation folder. Install runs the verify,
 * detect and install scripts in that order, all with one shared input. It then builds a fresh
 * input that adds upgrade and planned flags, both "0", for the action-items script. Uninstall has
 * the same two-stage shape, with an agent count added by InsightInstallerUtilities. Edit does
 * nothing, and the time estimates are fixed constants.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.insight.setup.components.installers.InsightInstallerUtilities;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Keeps no state of its own; the component installation and setup process are reached through the
 * base class getters, and each protected method overrides a hook of InstallerComponent.
 */
public class InstallerInsightOs extends InstallerComponent
{

    /**
     * Constructor
     * 
     * @param p_process
     *            the setup process
     * @param p_componentInstallation
     *            the component installation
     * @throws PssInternalException
     *             Internal Exception
     */

    /*
     * Constructor method (non-Javadoc)
     */public InstallerInsightOs(SetupProcess p_process, ComponentInstallation p_componentInstallation)
        throws PssInternalException
    {
        // Both arguments go straight to the base class, since this class has no fields to set.
        super(p_process, p_componentInstallation);
    }

    /*
     * Edit - the os installation has nothing to edit
     * 
     * @see com.sydalia.infra.setup.core.installers.InstallerComponent#doEdit()
     */protected void doEdit()
        throws PssInternalException
    {
        /* do nothing */
    }

    /*
     * do install
     * 
     * @see com.sydalia.infra.setup.core.installers.InstallerComponent#doInstall()
     */
    protected void doInstall()
        throws PssInternalException
    {
        /* compose input */
        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        // The installation folder is the first, unnamed line, and the verify, detect and install
        // scripts below all receive this same input object.
        input.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());

        /* invoke operating system installation */
        runScriptOnComponentServer("is-os-verify", input, true, false);
        // Of the three install scripts, only detect passes true as its last flag; verify and
        // install pass false.
        runScriptOnComponentServer("is-os-detect", input, true, true);
        runScriptOnComponentServer("is-os-install", input, true, false);

        /* invoke action items */
        input = new ScriptInput();
        input.setAutoInput(false);
        input.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
        // Both flags are passed as the string "0", not as numbers.
        input.addLine("is-action-upgrade", "0");
        input.addLine("planned", "0");
        runScriptOnComponentServer("is-os-actions-items", input, true, true);
    }

    /*
     * do uninstall
     * 
     * @see com.sydalia.infra.setup.core.installers.InstallerComponent#doUninstall()
     */
    protected void doUninstall()
        throws PssInternalException
    {

        /* compose input */
        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        input.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
        // The agent count is derived from the component installation and sits between the folder
        // line and the planned flag.
        new InsightInstallerUtilities().addAmountOfAgents(input, getComponentInstallation());
        input.addLine("planned", "0");

        /* run un-installation */
        runScriptOnComponentServer("is-isos-uninstall", input, true, false);

        /* run un-installation action items */
        input = new ScriptInput();
        input.setAutoInput(false);
        input.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
        runScriptOnComponentServer("is-isos-uninstall-action-items", input, true, true);
        input.addLine("is-action-upgrade", "0");
        input.addLine("planned", "0");

    }

    /*
     * Priority (non-Javadoc)
     */
    protected InstallerPriority getPriority()
    {
        return InstallerPriority.INSTALL_NORMAL;
    }

    /*
     * time estimation - edit
     * 
     * @see com.sydalia.infra.setup.core.installers.InstallerComponent#getTimeEstimationEdit()
     */
    protected int getTimeEstimationEdit()
        throws PssInternalException
    {
        // The edit estimate is 0 because doEdit runs no scripts.
        return 0;
    }

    /*
     * time estimation - install
     * 
     * @see com.sydalia.infra.setup.core.installers.InstallerComponent#getTimeEstimationInstall()
     */
    protected int getTimeEstimationInstall()
        throws PssInternalException
    {
        // The install estimate is fixed at 20, which is twice the uninstall estimate of 10.
        return 20;
    }

    /*
     * time estimation - un-install
     * 
     * @see com.sydalia.infra.setup.core.installers.InstallerComponent#getTimeEstimationUninstall()
     */
    protected int getTimeEstimationUninstall()
        throws PssInternalException
    {
        return 10;
    }
}
