/*
 * Installs and removes the collector's database schemas by driving setup scripts. Install runs the
 * product schema script on the component server. It then runs the pw schema install unless the
 * manual-schema registry flag is set. The public static runPwSchemaScript builds its script input
 * from three sources: the process parameters, the collector server's OS flavor and the pw DBMS
 * settings. It invokes that script against the focal DB server of the pw product. Uninstall runs
 * nothing when the flag is set; otherwise it runs the component uninstall script and then the pw
 * schema uninstall.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 *  Collector installer, run by Component Installation Framework
 */
public class InstallerOracleCollector extends InstallerComponent {
    
    /**
     * Constructor by process and installation component
     * 
     * @param setupProcess
     * @param componentInstallation
     * @throws PssInternalException
     */
    public InstallerOracleCollector(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
        super(setupProcess, componentInstallation);
    }

    /**
     * Is schema manual, or auto run upon install
     * 
     * @return yes manual
     * 
     * @throws PssInternalException
     */
    public static boolean isManualSchema(SetupProcess process) throws PssInternalException {
        // Reads one boolean registry value for the given process. This installer's install and
        // uninstall consult it, and so does the action items installer's uninstall, so changing
        // the path or its value affects all three.
        return RegistryWrapper.getValueBoolean("/registry/products/infrastructure/setup/manual-schema-settings/manual-oracle", process);
    }
    
    /**
     * Edit does no work for this component, which matches the edit time estimate of 0.
     */
    @Override
    protected void doEdit() throws PssInternalException {
    }
    
    @Override
    protected void doInstall() throws PssInternalException {
        // This script runs on every install, whatever the manual-schema flag says, and it runs
        // before the pw schema step.
        runScriptOnComponentServer("or-install-schema-from-prod", SetupProcessTierOracle.getSchemaScriptInput(getSetupProcess(), true), true, false);
        
        // When the flag is set, only the product schema script above has run and the pw schema
        // install is skipped.
        if (!InstallerOracleCollector.isManualSchema(getSetupProcess())) {
            runPwSchemaScript("pw-install-schema");
        }   
    }
    
    /**
     * Run pw script common to install and uninstall
     * 
     * @param serviceId pw script to run
     * @throws PssInternalException
     */
    private void runPwSchemaScript(String serviceId) throws PssInternalException {
        // Both ddmls folders are passed as null, so SchemaInstallScript.updateScriptInput receives
        // nulls on the install and uninstall paths.
        runPwSchemaScript(serviceId, getSetupProcess(), null, null);
    }
    
    /**
     * Run pw script common to install, uninstall and edit
     * 
     * @param serviceId pw script to run
     * @param process setup process
     * @param oldDdmlsFolder old ddmls folder, may be null
     * @param newDdmlsFolder new ddmls folder, may be null
     * @throws PssInternalException
     */
    public static void runPwSchemaScript(String serviceId, SetupProcess process, String oldDdmlsFolder, String newDdmlsFolder) throws PssInternalException {
        
        Parameters parameters = process.getParameters();
        DbProxy proxy = process.getProxy();
        
        // The collector machine name has two uses: it loads the DbServer whose OS flavor goes into
        // the input, and it is sent as logical-host further down.
        String collectorMachineName = parameters.getParameterValue("collector-server-machine-name", true);
        DbServer server = DbServer.loadByProxyAndName(proxy, collectorMachineName, false, true);
        
        ScriptInput input = new ScriptInput();
        // Auto input is switched off, so the script receives exactly the lines added below.
        input.setAutoInput(false);
        input.addLine("product", "ORTUN");
        input.addLine("dbms", "oracle");
        
        // The Oracle credentials come from parameters, and the password is the stored encrypted
        // value added through addPasswordLine.
        input.addLine("userid",   parameters.getParameterValue("oracle-i3-user", true));
        input.addPasswordLine("password", parameters.getParameterValue("oracle-i3-encrypted-password", true));
        
        input.addLine("host", parameters.getParameterValue("oracle-connection-pool-server", true));
        input.addLine("port", parameters.getParameterValue("oracle-port", true));
        input.addLine("sid",  parameters.getParameterValue("instance-name", true));
        
        // use_partitioned is always sent as "0".
        input.addLine("use_partitioned",  "0");
        input.addLine("os_flavor", server.getOsFlavor());
        
        // DbmsParameters supplies every pw-prefixed connection line.
        DbmsParameters pw = new DbmsParameters(process, true);
        input.addLine("pwuserid", pw.getPwUser());
        input.addPasswordLine("pwpassword", pw.getPwEncryptedPassword());
        input.addLine("pwhost", pw.getDbmsServer());
        input.addLine("pwport", pw.getDbmsPort());
        input.addLine("pwsid", pw.getDbmsInstance());
        
        // The ddmls folder lines are merged after the connection lines and before logical-host.
        SchemaInstallScript.updateScriptInput(input, oldDdmlsFolder, newDdmlsFolder);
        
        input.addLine("logical-host", collectorMachineName);
        
        // The script targets the pw product's focal DB server, not the collector machine loaded
        // above.
        DbServer targetServer = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(process.getProxy());
        
        ScriptInstallation script = new ScriptInstallation(process, serviceId, input, targetServer );
        script.invoke();
    }

    @Override
    protected void doUninstall() throws PssInternalException {
        // The manual-schema flag skips the whole uninstall, including the component-server script,
        // not only the pw schema step.
        if (InstallerOracleCollector.isManualSchema(getSetupProcess())) {
            return;
        }
        
        // The cast requires a SetupProcessTier; any other process type throws ClassCastException
        // here.
        SetupProcessTier process = (SetupProcessTier)getSetupProcess();
        DbServer server = process.getInstanceDbServer();
        
        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        // Two value-less lines are added, the installation folder and then a registry path. For
        // example, server "db1" with instance "orcl" gives "/registry/instances/oracle/db1/orcl/".
        input.addLineWithoutValue(server.getInstallationFolder());
        input.addLineWithoutValue("/registry/instances/oracle/" + server.getName() +
                "/" + process.getDbInstance().getName() + 
                "/");
        
        // The component uninstall script runs before the pw schema uninstall.
        runScriptOnComponentServer("or-orcol-uninstall", input, true, false);
        
        runPwSchemaScript("pw-uninstall-schema");
    }

    @Override
    protected InstallerPriority getPriority() {
        return InstallerPriority.INSTALL_ABOVE_NORMAL;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException {
        return 0;
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException {
        // Install and uninstall are each estimated at 10, in the framework's units.
        return 10;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException {
        return 10;
    }
}
