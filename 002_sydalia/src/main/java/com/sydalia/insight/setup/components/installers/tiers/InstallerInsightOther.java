package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.insight.setup.components.installers.InsightInstallerUtilities;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOther;
import com.sydalia.insight.setup.components.types.OtherMonitorMethodEnum;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * No state is kept between calls; each method reads the monitor method afresh from the process
 * parameters, so changing that parameter changes which branch the next call takes.
 */
public class InstallerInsightOther extends InstallerComponent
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
     */public InstallerInsightOther(SetupProcess p_process, ComponentInstallation p_componentInstallation)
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
        // Edit reuses install, so with remote monitoring it resolves again and stores the detected
        // parameters again, and otherwise it does nothing.
        doInstall();
    }

    /*
     * Install
     * 
     * @see com.sydalia.infra.setup.core.installers.InstallerComponent#doInstall()
     */
    protected void doInstall()
        throws PssInternalException
    {
        // gather parameters
        SetupProcessTierOther process = (SetupProcessTierOther) getSetupProcess();
        // This database server is both the resolve target and the source of the name used in the
        // parameter keys below.
        DbServer dbServer = process.getInstanceDbServer();
        // The value is compared case-insensitively with the enum's string form; a value that
        // matches neither remote nor local makes install and uninstall both run nothing.
        String monitorMethod = process.getParameters().getParameterValue("other-monitor-method", true);

        // only on remote monitor the requires parameters exist
        if (monitorMethod.equalsIgnoreCase(OtherMonitorMethodEnum.MONITOR_METHOD_REMOTE.toString()))
        {
            ComplexParameter ips;
            ScriptInput input = new ScriptInput();
            input.setAutoInput(false);
            input.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
            // The second line is "/" plus the server's full name, while the parameter keys below
            // use getName, so a server named db1 gives the key detected-network-ips_db1.
            input.addLineWithoutValue("/" + dbServer.getFullName());
            // The returned ScriptInstallation is kept because its results carry the detected
            // device and IPs.
            ScriptInstallation script = runScriptOnComponentServer("is-tcp-resolve", input, true, true);

            /* resolve IPs */
            if (script.isRunScriptRequired())
            {
                // If the script was required but produced no results, there is no device to read,
                // so setup stops with an InfraException.
                if (script.getScriptResults().size() == 0)
                {
                    throw new InfraException(null, "missing detected data in script is-tcp-resolve result");
                }
                // gather the data to the parameters to store the data on the detected DB

                // detected network kernel device
                ScriptResultDetect detect = (ScriptResultDetect) script.getScriptResults().getFirst();
                // The first result is cast to ScriptResultDetect, and its detected value becomes
                // the kernel device parameter; a result of another type throws ClassCastException.
                getSetupProcess().getParameters().setParameter("detected-network-kernel-device_" + dbServer.getName(), detect.getDetectedValue());

                // gather detected network IPs
                ips = new ComplexParameter("detected-network-ips_" + dbServer.getName(), script.getScriptResults(), "products/insight/hosts/" + dbServer.getName() + "/ips", "ip", null);
            }
            else
            {
                // local resolve
                getSetupProcess().getParameters().setParameter("detected-network-kernel-device_" + dbServer.getName(), "/dev/tcp");
                ips = new ComplexParameter("detected-network-ips_" + dbServer.getName(), "ip", "127.0.0.1");
            }
            // Both branches assign ips, so the IP list is always stored here under the same
            // per-server key.
            getSetupProcess().getParameters().setParameter(ips);
        }
    }

    /*
     * un-install
     * 
     * @see com.sydalia.infra.setup.core.installers.InstallerComponent#doUninstall()
     */
    protected void doUninstall()
        throws PssInternalException
    {
        // gather parameters
        SetupProcessTierOther process = (SetupProcessTierOther) getSetupProcess();
        DbServer dbServer = process.getInstanceDbServer();

        // setup the input
        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        // Unlike install, the first line here is the database server's installation folder, not
        // the component server's.
        input.addLineWithoutValue(dbServer.getInstallationFolder());
        new InsightInstallerUtilities().addAmountOfAgents(input, getComponentInstallation());
        // The input is built before the method check, so it goes unused when the method is not
        // local.
        String monitorMethod = process.getParameters().getParameterValue("other-monitor-method", true);

        /* only un-install package in case it was installed (local monitoring) */
        if (monitorMethod.equalsIgnoreCase(OtherMonitorMethodEnum.MONITOR_METHOD_LOCAL.toString()))
        {
            // remove the package
            runScriptOnComponentServer("is-other-uninstall", input, true, false);

            /* run un-installation action items */
            runScriptOnComponentServer("is-other-uninstall-action-items", input, true, true);

        }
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
        // The edit estimate equals the install estimate because edit reruns install.
        return getTimeEstimationInstall();
    }

    /*
     * time estimation - install
     * 
     * @see com.sydalia.infra.setup.core.installers.InstallerComponent#getTimeEstimationInstall()
     */
    protected int getTimeEstimationInstall()
        throws PssInternalException
    {
        SetupProcessTierOther process = (SetupProcessTierOther) getSetupProcess();
        String monitorMethod = process.getParameters().getParameterValue("other-monitor-method", true);

        /* only on remote monitoring the return the number minutes */
        if (monitorMethod.equalsIgnoreCase(OtherMonitorMethodEnum.MONITOR_METHOD_REMOTE.toString()))
        {
            // Only remote monitoring runs a script during install, so it gets 5; local or any
            // other value gives 0.
            return 5;
        }
        return 0;
    }

    /*
     * time estimation - un-install
     * 
     * @see com.sydalia.infra.setup.core.installers.InstallerComponent#getTimeEstimationUninstall()
     */
    protected int getTimeEstimationUninstall()
        throws PssInternalException
    {
        // The uninstall estimate is 10 whatever the monitor method is.
        return 10;
    }

}
