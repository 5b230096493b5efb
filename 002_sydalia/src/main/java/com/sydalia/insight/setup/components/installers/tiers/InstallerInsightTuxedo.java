/*
 * Installs and uninstalls a Tuxedo tier instance through a SetupProcessTierTuxedo process, each
 * time as a main script followed by an action-items script. Install takes its main input
 * ready-made from the process. It then builds an action-items input with the component server
 * folder, an upgrade flag of "0", the allocated instance id and name, and the tuxedo-version and
 * tuxedo-config-file parameters. Uninstall sends the database server folder, the instance's tuxedo
 * path and an agent count to the removal script. Its action-items input has the same fields, but
 * with the existing database instance's id. Edit reruns install.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.insight.setup.components.installers.InsightInstallerUtilities;
import com.sydalia.insight.setup.components.processes.SetupProcessTierTuxedo;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInsightTuxedo extends InstallerComponent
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
     */public InstallerInsightTuxedo(SetupProcess p_process, ComponentInstallation p_componentInstallation)
        throws PssInternalException
    {
        super(p_process, p_componentInstallation);
    }

    /*
     * Edit - performs the installation again
     * 
     * @see com.sydalia.infra.setup.core.installers.InstallerComponent#doEdit()
     */
    protected void doEdit()
        throws PssInternalException
    {
        // Edit reruns both install scripts with the current parameters.
        doInstall();
    }

    /*
     * do install (non-Javadoc)
     */
    protected void doInstall()
        throws PssInternalException
    {

        /* get db instance references */
        SetupProcessTierTuxedo process = (SetupProcessTierTuxedo) getSetupProcess();

        /* compose input */
        ScriptInput input = process.getTuxedoScriptInput();

        /* invoke tuxedo installation */
        runScriptOnComponentServer("is-tuxedo-install", input, true, false);

        /* run the action items */
        input = new ScriptInput();
        // This is a new input rather than the process-supplied one, so none of the install
        // script's lines carry over.
        input.setAutoInput(false);
        input.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
        input.addLine("is-action-upgrade", "0");
        // Install takes the id from getAllocatedInstanceId, whereas uninstall reads it from the
        // existing database instance.
        input.addLine("instance-id", process.getAllocatedInstanceId(true));
        input.addLine("instance-name", process.getInstanceName());
        // The uninstall action items also receive these two parameter lines, read the same way.
        input.addLine("tuxedo-version", getParameters().getParameterValue("tuxedo-version", true));
        input.addLine("tuxedo-config-file", getParameters().getParameterValue("tuxedo-config-file", true));
        runScriptOnComponentServer("is-tuxedo-action-items", input, true, true);
    }

    /*
     * do uninstall (non-Javadoc)
     */
    protected void doUninstall()
        throws PssInternalException
    {
        /* get references */
        SetupProcessTierTuxedo process = (SetupProcessTierTuxedo) getSetupProcess();
        // The database server supplies both the folder and the name used in the instance path
        // below.
        DbServer dbServer = process.getInstanceDbServer();

        /* compose input */
        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        input.addLineWithoutValue(dbServer.getInstallationFolder());
        // This is the instance path; for example, server db1 and instance t1 give
        // /instances/tuxedo/db1/t1.
        input.addLineWithoutValue("/instances/tuxedo/" + dbServer.getName() + "/" + process.getInstanceName());
        // The agent count comes after the folder and instance path lines.
        new InsightInstallerUtilities().addAmountOfAgents(input, getComponentInstallation());

        /* invoke tuxedo un-installation */
        runScriptOnComponentServer("is-istux-uninstall", input, true, false);

        /* run the action items */
        input = new ScriptInput();
        input.setAutoInput(false);
        // Action items use the component server folder, not the database server folder used just
        // above.
        input.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
        input.addLine("is-action-upgrade", "0");
        input.addLine("instance-id", process.getDbInstance().getId());
        input.addLine("instance-name", process.getInstanceName());
        input.addLine("tuxedo-version", getParameters().getParameterValue("tuxedo-version", true));
        input.addLine("tuxedo-config-file", getParameters().getParameterValue("tuxedo-config-file", true));
        runScriptOnComponentServer("is-istux-uninstall-action-items", input, true, true);
    }

    /*
     * Priority (non-Javadoc)
     */
    protected InstallerPriority getPriority()
    {
        return InstallerPriority.INSTALL_NORMAL;
    }

    protected int getTimeEstimationEdit()
        throws PssInternalException
    {
        // The edit estimate equals the install estimate because edit reruns install.
        return getTimeEstimationInstall();
    }

    protected int getTimeEstimationInstall()
        throws PssInternalException
    {
        return 10;
    }

    protected int getTimeEstimationUninstall()
        throws PssInternalException
    {
        // Uninstall runs two scripts, like install, and has the same estimate of 10.
        return 10;
    }
}
