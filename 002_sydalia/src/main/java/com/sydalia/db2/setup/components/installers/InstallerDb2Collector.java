/*
 * Installs and removes a DB2 collector instance by running setup scripts on the component's
 * server. Unless the registry flag for manual DB2 schema setup is set, it also installs or drops
 * the schema through scripts run on the focal database server. The time-estimation methods do more
 * than estimate: getTimeEstimationInstall and getTimeEstimationUninstall look up the cluster's
 * instances and set the flags that doInstall and doUninstall read later, so they must be called
 * first. getScriptInput and runPwSchemaScript are public static so other installers can reuse the
 * same parameter lines and schema scripts.
 */
package com.sydalia.db2.setup.components.installers;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.processes.SetupProcessTierDb2;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstances;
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
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerDb2Collector extends InstallerComponent {

	/**
	 * Set only by getTimeEstimationUninstall, when the cluster holds exactly one instance;
	 * otherwise it stays false and doUninstall leaves the schema in place.
	 */
	private boolean m_runUninstallSchema = false;
	/**
	 * Starts true and is cleared by getTimeEstimationInstall when the cluster already has
	 * instances, so a later instance reuses the existing schema; if that estimate never runs,
	 * doInstall installs the schema regardless.
	 */
	private boolean m_runInstallSchema = true;
	/**
	 * Read once at construction; when true both schema install and uninstall are skipped, and the
	 * value is still passed to the instance scripts as the manual-schema-install line.
	 */
	private boolean m_manualSchema;
	public static final String PARAMETER_DB2_MANUAL_SCHEMA_INSTALL = "manual-schema-install";

	public InstallerDb2Collector(SetupProcess setupProcess,
			ComponentInstallation setupCoreComponentInstallation)
			throws PssInternalException {
		super(setupProcess, setupCoreComponentInstallation);
		m_manualSchema = RegistryWrapper.getValueBoolean("/registry/products/infrastructure/setup/manual-schema-settings/manual-db2", getSetupProcess());

	}
	
	/**
	 * Starts from a base of 15, adds 5 for the SAP interface point, adds 5 when the tablespace
	 * must be created, and subtracts 10 when the schema is skipped. For example, SAP on, no
	 * tablespace and no existing cluster gives 25; SAP off, tablespace present and instances found
	 * gives 5.
	 */
	protected int getTimeEstimationInstall() throws PssInternalException {
		int result = 15;
		DbProxy proxy = getSetupProcess().getProxy();
		
		// The cluster is looked up under its name and physical id joined by a dash, e.g. "prod"
		// and "2" give "prod-2".
		String clusterName = getParameters().getParameterValue("db2-cluster-name", true)+
				"-"+getParameters().getParameterValue("db2-cluster-phys-id", true);
		DbCluster cluster = DbCluster.loadByProxyTechnologyAndName(proxy, RegisteredProductDb2.TECHNOLOGY_DB2, clusterName, false);
	
		if(getParameters().getParameterValueAsBoolean("install-sap-inter-point", true))
		{
			result += 5;
		}
		if(!getParameters().getParameterValueAsBoolean("db2-tablespace-exists", true))
		{
			result += 5;
		}
		// the schema is installed only when the cluster has no instances yet
		if(cluster!=null)
		{
			DbInstances instances = DbInstances.loadByCluster(cluster,false);
			if(instances.size()!=0)
			{
				m_runInstallSchema = false;
				result -= 10;
			}
		}
		
		
		return result;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		// The cluster comes from the tier's own DB instance, so the count includes that instance;
		// exactly one means it is the last, and only then is the schema dropped, raising the
		// estimate from 10 to 15.
		DbCluster cluster = ((SetupProcessTierDb2)getSetupProcess()).getDbInstance().getCluster();
		DbInstances instances = DbInstances.loadByCluster(cluster, false);
		int result = 10;
		if(instances.size() == 1)
		{
			m_runUninstallSchema = true;
			result += 5;
		}
		return result; 
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		return 0;
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException {
		return InstallerPriority.INSTALL_ABOVE_NORMAL;
	}

	@Override
	protected void doInstall() throws PssInternalException {
		// getScriptInput supplies the shared connection lines; the cluster type and manual flag
		// are added only for the instance install script.
		ScriptInput scriptInput = getScriptInput((SetupProcessTier)getSetupProcess());
		SetupProcessTier setupProcessTier = (SetupProcessTier)getSetupProcess();
		addDb2ParameterLine(setupProcessTier, scriptInput, "db2-cluster-type");
		scriptInput.addLine(PARAMETER_DB2_MANUAL_SCHEMA_INSTALL, m_manualSchema);
		
		// Schema scripts run before the instance install script. When the tablespace is missing,
		// the UDTBS run comes first to create it, then the UDTUN run installs the schema.
		if(m_runInstallSchema && !m_manualSchema)
		{
			if(!getParameters().getParameterValueAsBoolean("db2-tablespace-exists", true))
			{
				runPwSchemaScript("pw-install-schema","UDTBS");
			}
			
			runPwSchemaScript("pw-install-schema");
		}
		runScriptOnComponentServer("ud-instance-install", scriptInput, false, false);
	}

	/**
	 * Adds the collector server name and DB2 connection parameters as lines, with the encrypted
	 * password as a password line, then resolves the server named by collector-server-machine-name
	 * and adds its full name.
	 */
	public static ScriptInput getScriptInput(SetupProcessTier setupProcess) throws PssInternalException {

		ScriptInput result = new ScriptInput();
		
		addDb2ParameterLine(setupProcess, result, "collector-server-machine-name");
		addDb2ParameterLine(setupProcess, result, "db2-instance");
		addDb2ParameterLine(setupProcess, result, "db2-database");
		addDb2ParameterLine(setupProcess, result, "db2-user");
		addDb2ParameterLine(setupProcess, result, "db2-encrypted-password", true);
		addDb2ParameterLine(setupProcess, result, "db2-port");
		addDb2ParameterLine(setupProcess, result, "db2-partition");
		
		Server pwAgentServer = setupProcess.getServers().getServerByParameter(
				"collector-server-machine-name", true);
		
		String serverName = pwAgentServer.getFullName();
		result.addLine("server-full-name", serverName);
		
		return result;
	}
	private void runPwSchemaScript(String code, String product) throws PssInternalException {
		runPwSchemaScript(code, product, getSetupProcess(), null, null);
		
	}
	
	/**
	 * Input lines are added explicitly, with auto input off, from the process parameters, and the
	 * host comes from the DbServer registered for the collector machine. oldLocation and
	 * newLocation go to SchemaInstallScript.updateScriptInput; the private overload passes null
	 * for both. The script runs against the installed focal DB server, not the collector's server.
	 */
	public static void runPwSchemaScript(String code, String product,
			SetupProcess setupProcess, String oldLocation, String newLocation) throws PssInternalException
	{
		 Parameters parameters = setupProcess.getParameters(); 
		 DbProxy proxy = setupProcess.getProxy();
		 DbServer server = DbServer.loadByProxyAndName(proxy, 
				 parameters.getParameterValue("collector-server-machine-name", true), false, true);

		 ScriptInput scriptInput = new ScriptInput();
		 
		 scriptInput.setAutoInput(false);
		 scriptInput.addLine("product", product);
	     scriptInput.addLine("dbms", "udb");
	     scriptInput.addLine("userid", parameters.getParameterValue("db2-user", true));
		 scriptInput.addPasswordLine("password", parameters.getParameterValue("db2-encrypted-password",true));
		    
		 scriptInput.addLine("host", server.getFullName());
		 scriptInput.addLine("port", parameters.getParameterValue("db2-port",true));
		 scriptInput.addLine("sid", parameters.getParameterValue("db2-database",true));
		 scriptInput.addLine("instanceName", parameters.getParameterValue("db2-instance",true));
		 scriptInput.addLine("partition", parameters.getParameterValue("db2-partition",true));
		 scriptInput.addLine("tablespace-container", parameters.getParameterValue("db2-tablespace-container",true));
		 scriptInput.addLine("explain-tablespace", parameters.getParameterValue("db2-tablespace",true));
		
		 scriptInput.addLine("os_flavor", server.getOsFlavor());
		 scriptInput.addLine("managed_by","SYSTEM");
		 
		 SchemaInstallScript.updateScriptInput(scriptInput,oldLocation,newLocation);
		 DbServer focalServer = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(setupProcess.getProxy());
		 ScriptInstallation scriptInstallation = new ScriptInstallation(setupProcess, 
				 code, scriptInput,
				 focalServer);
		 scriptInstallation.invoke();
	}

	/**
	 * Uses product UDTUN for both the schema install and uninstall calls.
	 */
	private void runPwSchemaScript(String code)
			throws PssInternalException {
		runPwSchemaScript(code, "UDTUN");
	}

	private static void addDb2ParameterLine(SetupProcessTier setupTier,
			ScriptInput scriptInput, String name) throws PssInternalException
	{
		addDb2ParameterLine(setupTier, scriptInput, name, false);
	}

	/**
	 * Reads the named parameter and adds it under the same name; when password is true, it goes
	 * through addPasswordLine instead.
	 */
	private static void addDb2ParameterLine(SetupProcessTier setupTier,
			ScriptInput scriptInput, String name, boolean password) throws PssInternalException
	{
		Parameters parameters = setupTier.getParameters();
		if (password)
		{
			scriptInput.addPasswordLine(name,
					parameters.getParameterValue(name, true));
		}
		else
			scriptInput.addLine(name,
					parameters.getParameterValue(name, true));
	}

	@Override
	protected void doEdit() throws PssInternalException {
		return;
	}

	@Override
	protected void doUninstall() throws PssInternalException {
		// Order matters: remove the instance, drop the schema if this was the cluster's last
		// instance and setup is not manual, then run the uninstall actions script with the same
		// input.
		ScriptInput scriptInput = getScriptInput((SetupProcessTier)getSetupProcess());
		scriptInput.addLine(PARAMETER_DB2_MANUAL_SCHEMA_INSTALL, m_manualSchema);
		runScriptOnComponentServer("ud-instance-uninstall", scriptInput, false, false);
		
		if(m_runUninstallSchema && !m_manualSchema)
		{
			runPwSchemaScript("pw-uninstall-schema");
		}
			
		runScriptOnComponentServer("ud-instance-uninstall-actions", scriptInput, false, false);
	}

}
