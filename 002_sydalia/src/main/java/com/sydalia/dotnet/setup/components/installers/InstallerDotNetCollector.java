/*
 * Runs the .NET collector's install, edit and uninstall scripts on the component's server. Install
 * and edit share one private routine that fills a ScriptInput with the installation folder,
 * allocated instance id, names, process name, type, agent count and mode. It adds IIS application
 * details for web instances and runs three scripts in a fixed order. Uninstall builds a smaller
 * input and runs two scripts. Edit and its time estimate are skipped for web instances. Every
 * value comes from the owning process cast to SetupProcessTierDotNet, so getSetupProcess must
 * return that type or the casts throw.
 */
package com.sydalia.dotnet.setup.components.installers;

import com.sydalia.dotnet.setup.components.processes.SetupProcessTierDotNet;
import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerUtilities;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class InstallerDotNetCollector extends InstallerComponent
{

    public InstallerDotNetCollector(SetupProcess setupProcessF, ComponentInstallation componentInstallationF) throws PssInternalException
    {
        super(setupProcessF, componentInstallationF);
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        doInstall(FactorySetupMode.INSTALL);
    }

    /**
     * Shared by doEdit and getTimeEstimationEdit so the edit action and its estimate agree.
     * WEB.equals(type) puts the constant first, so a null type counts as non-web and yields true.
     */
    private boolean runScripts(Parameters parameters) throws PssInternalException
    {
        String type = parameters.getParameterValue(SetupProcessTierDotNet.PARAMETER_TYPE, true);
        
        // web instances are not re-run on edit
        if (DotNetInstanceType.WEB.equals(type))
            return false;
        else
            return true;        
    }

    @Override
    protected void doEdit() throws PssInternalException
    {
    	SetupProcessTierDotNet processTierDotNet = (SetupProcessTierDotNet) getSetupProcess();
        Parameters parameters = processTierDotNet.getParameters();

        if (runScripts(parameters))
        {
            // Edit reuses the install routine in EDIT mode, so the scripts get the same inputs as
            // a fresh install but with install-mode set to EDIT.
            doInstall(FactorySetupMode.EDIT);
        };

    }

    /**
     * One ScriptInput is built here and handed unchanged to all three install scripts below.
     */
    private void doInstall(SetupMode setupMode) throws PssInternalException
    {
    	SetupProcessTierDotNet processTierDotNet = (SetupProcessTierDotNet) getSetupProcess();
        DbServer dbServer = processTierDotNet.getInstanceDbServer();
        Parameters parameters = processTierDotNet.getParameters();

        ScriptInput scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);

        scriptInput.addLine("home-dir", dbServer.getInstallationFolder());
        // Only install and edit send an allocated instance-id; the uninstall input has no such
        // line.
        scriptInput.addLine("instance-id", processTierDotNet.getAllocatedInstanceId(true));
        scriptInput.addLine("instance-name", processTierDotNet.getInstanceName());
        String processName = parameters.getParameterValue(SetupProcessTierDotNet.PARAMETER_PROCESS_NAME, true);
        scriptInput.addLine("process-name", processName);
        String type = parameters.getParameterValue(SetupProcessTierDotNet.PARAMETER_TYPE, true);
        scriptInput.addLine("type", type);

        InstallerUtilities installerUtilities = new InstallerUtilities();

        // The agent count goes under agents-amount; install passes false for the first flag, where
        // uninstall passes true.
        installerUtilities.addAmountOfAgents(scriptInput, "agents-amount", getComponentInstallation(), false, false);

        // Whatever case the mode code has, the scripts receive it in upper case.
        String setupModeStr = EnhancedString.upper(setupMode.getCode());
        scriptInput.addLine("install-mode", setupModeStr);

        String application_name = null;
        String application_pool_name = null;
        
        // Application name and pool are added only for web instances. For other types these keys
        // are absent from the input, not blank.
        if (DotNetInstanceType.WEB.equals(type))
        {
            application_name = parameters.getParameterValue(SetupProcessTierDotNet.PARAMETER_APPLICATION_NAME, true);
            application_pool_name = parameters.getParameterValue(SetupProcessTierDotNet.PARAMETER_APPLICATION_POOL, true);

            scriptInput.addLine("application-name", application_name);
            scriptInput.addLine("application-pool-name", application_pool_name);
        }
        
        String sqlServerInstance = "";
        scriptInput.addLine("sql-server-instance-name", sqlServerInstance);
        
        String userid  = "";   
        scriptInput.addLine("userid", userid);
        
        String password = "";        
        scriptInput.addLine("password", password);
        
    	String dbs = "";
    	scriptInput.addLine("db-names", dbs);

        
        // The scripts run strictly in this order. If one throws PssInternalException, the
        // remaining ones do not run and the exception reaches the caller.
        runScriptOnComponentServer("dn-col-install", scriptInput, true, false);
        runScriptOnComponentServer("dn-col-post-install", scriptInput, true, false);
        runScriptOnComponentServer("dn-col-install-action-items", scriptInput, true, true);
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
    	SetupProcessTierDotNet processTierDotNet = (SetupProcessTierDotNet) getSetupProcess();
        DbServer dbServer = processTierDotNet.getInstanceDbServer();
        Parameters parameters = processTierDotNet.getParameters();

        ScriptInput scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);

        scriptInput.addLine("home-dir", dbServer.getInstallationFolder());
        scriptInput.addLine("instance-name", processTierDotNet.getInstanceName());
        String processName = parameters.getParameterValue(SetupProcessTierDotNet.PARAMETER_PROCESS_NAME, true);
        scriptInput.addLine("process-name", processName);
        
        String type = parameters.getParameterValue(SetupProcessTierDotNet.PARAMETER_TYPE, true);
        scriptInput.addLine("type", type);
        
        InstallerUtilities installerUtilities = new InstallerUtilities();

        installerUtilities.addAmountOfAgents(scriptInput, "agents-amount", getComponentInstallation(), true, false);

        String sqlServerInstance = "";
        scriptInput.addLine("sql-server-instance-name", sqlServerInstance);
        
        if (DotNetInstanceType.WEB.equals(type))
        {
            String application_name = parameters.getParameterValue(SetupProcessTierDotNet.PARAMETER_APPLICATION_NAME, true);
            scriptInput.addLine("application-name", application_name);            
        }

        // The main uninstall script runs before its action-items script; an exception from the
        // first skips the second.
        runScriptOnComponentServer("dn-col-uninstall", scriptInput, true, false);
        runScriptOnComponentServer("dn-col-uninstall-action-items", scriptInput, true, true);
    }

    @Override
    protected InstallerPriority getPriority()
    {
        return InstallerPriority.INSTALL_NORMAL;
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        // Fixed estimates: 15 for install and 10 for uninstall, in whatever unit the base
        // installer uses.
        return 15;
    }

    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return 10;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        // Mirrors doEdit. A non-web edit reruns the install scripts, so it is estimated as an
        // install (15). A web edit runs nothing and is estimated at 0.
        Parameters parameters = getSetupProcess().getParameters();

        if (runScripts(parameters))
        {
            return getTimeEstimationInstall();
        }
        return 0;
    }

}
